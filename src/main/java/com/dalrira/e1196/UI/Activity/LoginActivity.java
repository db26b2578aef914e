/*
 * Shows the list of devices known to EService and keeps it in step with the service. Binding in
 * onCreate delivers the service to onServiceConnected, which builds the adapter from a copy of the
 * device list and puts the list fragment on screen. onResume and the setting button later refill
 * that same adapter. A broadcast on the disconnected_when_login action brings this activity back
 * to the top of its task.
 */
package com.dalrira.e1196.UI.Activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.dalrira.e1196.R;
import com.dalrira.e1196.Service.EService;
import com.dalrira.e1196.UI.Fragment.MyListFragment;
import com.dalrira.e1196.UI.XDeviceListAdapter;
import com.dalrira.e1196.XDevice;
import com.ralvifen.xview.XMumProgress.XMumProgressDialog;

import java.util.ArrayList;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements ServiceConnection
{
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; onResume and the
	 * delayed refresh check it before use.
	 */
	public EService m_sService = null;
	public XDeviceListAdapter m_adapterXDevices = null;
	public ListFragment m_fragXDevices = null;
	/**
	 * Created on first use and reused for every later wait.
	 */
	public XMumProgressDialog m_dialogWaiting = null;

	private BroadcastReceiver m_receiverLoginDisconnected = null;

	public XDevice device = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initActionBar();

		bindService(new Intent(this, EService.class), this, Context.BIND_AUTO_CREATE);

		// The receiver is kept in a field so onDestroy can unregister it.
		registerReceiver(m_receiverLoginDisconnected = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
                Intent i = new Intent();
    			i.setClass(LoginActivity.this, LoginActivity.class);
    			// CLEAR_TOP finishes the activities above an existing LoginActivity in the task,
    			// and SINGLE_TOP lets that instance take the intent instead of being recreated.
    			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			startActivity(i);
			}
		}, new IntentFilter("com.gallelix.access.disconnected_when_login"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// On the first resume the binding has usually not completed, so the list is first filled
		// in onServiceConnected; later resumes refill it from the service.
		if (m_sService != null)
		{
			// The adapter gets a copy, so it holds a list of its own rather than the service's
			// collection.
			m_adapterXDevices.setXDeviceList(new ArrayList<XDevice>(m_sService.getDeviceList()));
			m_adapterXDevices.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy()
	{

		super.onDestroy();

		unbindService(this);

		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(m_receiverLoginDisconnected);
	}

	private void initActionBar()
	{

		ActionBar actionbar = getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.actionbar_login);
		actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action));
		actionbar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

		View v = actionbar.getCustomView();
		Button btnBack = (Button) v.findViewById(R.id.login_back_btn);
		ImageButton btnSetting = (ImageButton) v.findViewById(R.id.login_setting_btn);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				LoginActivity.this.onBackPressed();
			}
		});

		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The setting button shows the waiting dialog for 2000 ms, then refills the list
				// from the service if it is still bound.
				showWaitingDialog();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run()
					{
						dismissWaitingDialog();
						if (m_sService != null)
						{
							m_adapterXDevices.setXDeviceList(new ArrayList<XDevice>(m_sService.getDeviceList()));
							m_adapterXDevices.notifyDataSetChanged();
						}
					}
				}, 2000);
			}
		});
	}

	/**
	 * Both dialog methods are synchronized on the activity; showing skips a dialog that is already
	 * on screen.
	 */
	private synchronized void showWaitingDialog()
	{
		if (m_dialogWaiting == null)
		{
			m_dialogWaiting = new XMumProgressDialog(LoginActivity.this);
			m_dialogWaiting.setCanceledOnTouchOutside(false);
		}

		if (!m_dialogWaiting.isShowing()) m_dialogWaiting.show();
	}

	private synchronized void dismissWaitingDialog()
	{
		if (m_dialogWaiting != null)
		{
			m_dialogWaiting.dismiss();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		m_sService = ((EService.EBinder) binder).getService();

		m_adapterXDevices = new XDeviceListAdapter(LoginActivity.this, new ArrayList<XDevice>(m_sService.getDeviceList()));
		m_fragXDevices = new MyListFragment();
		m_fragXDevices.setListAdapter(m_adapterXDevices);
		// The list fragment is added only once connected, because its adapter needs the service's
		// device list. It replaces the one a recreated activity restored without an adapter.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, m_fragXDevices).commit();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		m_sService = null;

		// Takes the list fragment off screen while unbound; a new one is built on the next
		// connection.
		getSupportFragmentManager().beginTransaction().remove(m_fragXDevices).commit();
	}

}
