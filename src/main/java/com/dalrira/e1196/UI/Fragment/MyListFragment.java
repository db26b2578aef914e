/*
 * Lists the devices from the host LoginActivity's adapter. A tap records the chosen device on the
 * host and opens LoginDialogFragment, unless the service reports an empty profile user name, in
 * which case a caution is shown instead.
 */
package com.dalrira.e1196.UI.Fragment;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.dalrira.e1196.R;
import com.dalrira.e1196.Service.EService;
import com.dalrira.e1196.UI.Activity.BaseActivity;
import com.dalrira.e1196.UI.Activity.LoginActivity;
import com.dalrira.e1196.UI.XDeviceListAdapter;
import com.dalrira.e1196.XDevice;
import com.ralvifen.xview.XMumProgress.XMumProgressDialog;

public class MyListFragment extends ListFragment {
	private EService m_sService;
	private LoginActivity loginActivity;
	private BaseActivity baseActivity;

	private XDeviceListAdapter m_adapterXDevices;
	
	private ListFragment m_fragXDevices;
	private XMumProgressDialog m_dialogWaiting;
	private BroadcastReceiver m_receiverLoginDisconnected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginActivity = (LoginActivity)getActivity();
		baseActivity = (BaseActivity) getActivity();
		// The service and adapter are copied when the fragment is created. If the host's service
		// is null at that point, the profile-name check is skipped for every tap.
		m_sService = loginActivity.m_sService;
		m_adapterXDevices = loginActivity.m_adapterXDevices;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The device is stored on the host before any checks because LoginDialogFragment reads it
		// from there.
		loginActivity.device = (XDevice) m_adapterXDevices.getItem(position);
		
		if(m_sService != null) {
			if(TextUtils.isEmpty(m_sService.getProfileUserName())) {
				baseActivity.showCautionAlertDialog(R.string.login_caution_user_settings);
				return;
			}
		}

		new LoginDialogFragment().show(getFragmentManager(), "login");
	}
}
