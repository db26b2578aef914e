/*
 * Lets the user view and change a device's settings (name, minimum open distance, open duration
 * and fault count) and send enable-all, disable-all and delete-all commands, all through the bound
 * EService. Binding starts in onCreate. Once onServiceConnected stores the service, name and
 * distance are filled from the logged-in device's stored entry, and 500 ms later readHandler reads
 * duration and fault back from the service. Each change sends one service command whose
 * CommandResultCallback checks valueType: 6 takes the success path with a toast and an updated
 * view, and any other value shows getErrorDescription(bVal) in a caution dialog. Shown values
 * change only after a successful reply.
 */
package com.dalrira.e1196.UI.Activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrira.e1196.R;
import com.dalrira.e1196.Service.CommandResultCallback;
import com.dalrira.e1196.Service.EService;
import com.dalrira.e1196.UI.Dialog.NumberSeekDialogFragment;
import com.dalrira.e1196.XDevice;
import com.ralvifen.xview.ViewTools.XMinMaxDecimalTextWatcher;

/**
 * Acts as the click listener for the seven setting rows and buttons and as its own
 * ServiceConnection.
 */
public class EAccessSettingsActivity extends BaseActivity implements View.OnClickListener, ServiceConnection
{
	private LinearLayout m_btnNameSet = null;
	private LinearLayout m_btnDurationSet = null;
	private LinearLayout m_btnFaultSet = null;
	private Button m_btnEnableAll = null;
	private Button m_btnDisableAll = null;
	private Button m_btnDeleteAll = null;
	private LinearLayout m_btnDistanceSet = null;

	private TextView m_textName = null;
	private TextView m_textDuration = null;
	private TextView m_textFault = null;
	private TextView m_textDistance = null;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every device command
	 * goes through it.
	 */
	private EService m_eService = null;
	/**
	 * The logged-in device's entry, set by initEAccessSettings. The name and distance dialogs read
	 * it, and successful name and distance changes write back into it.
	 */
	private XDevice m_deviceSettings = null;
	
	/**
	 * Its only job is to run readBackParameters when the delayed message sent on connection
	 * arrives; the message's contents are ignored.
	 */
	private Handler readHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eaccess_settings);
		
		initActionBar();
		
		findView();
		setOnClickListener();
		
		// Binding is asynchronous: the service arrives later in onServiceConnected, and onDestroy
		// unbinds with this same connection object.
		bindService(new Intent(this, EService.class), this, Context.BIND_AUTO_CREATE);
		
		readHandler = new Handler() {
	        public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        readBackParameters();
	        }
        };  
	}
	
	/**
	 * Asks the service for duration and fault count. A valueType 6 reply with exactly two bytes
	 * fills both views, byte 0 as duration and byte 1 as fault. Any other reply shows the defaults
	 * 5 and 3, and a non-6 reply also shows the error. Does nothing while unbound.
	 */
	private void readBackParameters() {
		if(m_eService != null) {
			m_eService.getEAccessSetting(new CommandResultCallback(){
				@Override
				public void onResult(int valueType, byte[] bVal) {
					if(valueType == 6) {
						if(bVal != null && bVal.length == 2) {
							int duration = bVal[0];
							int fault = bVal[1];
							
							// bytes are signed; read them as unsigned values
							if(duration < 0) {
								// Example: a duration of 200 arrives as byte -56, and -56 + 256
								// gives 200; bytes 0 to 127 pass unchanged.
								duration = duration + 256;
							}
							
							if(fault < 0) {
								fault = fault + 256;
							}
							
							m_textDuration.setText(String.valueOf(duration));
							m_textFault.setText(String.valueOf(fault));
						} else {
							// A reply of the right type but the wrong length falls back to the
							// same defaults as the error branch, without an error dialog.
							m_textDuration.setText("5");
							m_textFault.setText("3");
						}
					} else {
						m_textDuration.setText("5");
						m_textFault.setText("3");
						
						showCautionAlertDialog(getErrorDescription(bVal));
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		unbindService(this);
	}

	private void initActionBar()
	{
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.actionbar_back_title);
		actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action));
		actionbar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
		
		View v = actionbar.getCustomView();
		
		Button btnBack = (Button)v.findViewById(R.id.action_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		TextView textTitle = (TextView)v.findViewById(R.id.action_title_text);
		textTitle.setText(R.string.function_select_lock_settings);
	}

	private void findView()
	{
		m_btnNameSet = (LinearLayout)findViewById(R.id.esettings_name_btn);
		m_btnDurationSet = (LinearLayout)findViewById(R.id.esettings_duration_btn);
		m_btnFaultSet = (LinearLayout)findViewById(R.id.esettings_fault_btn);
		m_btnEnableAll = (Button)findViewById(R.id.esettings_enable_all_btn);
		m_btnDisableAll = (Button)findViewById(R.id.esettings_disable_all_btn);
		m_btnDeleteAll = (Button)findViewById(R.id.esettings_delete_all_btn);
		m_btnDistanceSet = (LinearLayout)findViewById(R.id.esettings_distance_btn);

		m_textName = (TextView)findViewById(R.id.esettings_name_text);
		m_textDistance = (TextView)findViewById(R.id.esettings_distance_text);
		m_textDuration = (TextView)findViewById(R.id.esettings_open_duration_text);
		m_textFault = (TextView)findViewById(R.id.esettings_fault_number_text);
	}

	private void setOnClickListener()
	{
		m_btnNameSet.setOnClickListener(this);
		m_btnDurationSet.setOnClickListener(this);
		m_btnFaultSet.setOnClickListener(this);
		m_btnDistanceSet.setOnClickListener(this);
		m_btnEnableAll.setOnClickListener(this);
		m_btnDisableAll.setOnClickListener(this);
		m_btnDeleteAll.setOnClickListener(this);
	}

	/**
	 * Looks up the entry for the logged-in device's address in the service's device list. Shows
	 * its name and its minimum open distance, held in centimetres and shown in metres, e.g. 150
	 * becomes "1.5".
	 */
	private void initEAccessSettings()
	{
		if (m_eService != null)
		{
			String strMac = m_eService.getLoginInfo().getLoginDevice().getAddress();
			m_deviceSettings = m_eService.getDeviceList().get(strMac);
			
			m_textName.setText(m_deviceSettings.getDeviceName());
			m_textDistance.setText(String.valueOf(((double)m_deviceSettings.getMinOpenDistance()) / 100));
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.esettings_name_btn:
				showSetNameDialog();
				break;
	
			case R.id.esettings_distance_btn:
				showSetMinDistanceDialog();
				break;
	
			case R.id.esettings_duration_btn:
				showSetOpenDurationDialog();
				break;
	
			case R.id.esettings_fault_btn:
				showSetFaultNumberDialog();
				break;
	
			case R.id.esettings_enable_all_btn:
				// The same command with true or false serves both enable-all and disable-all; only
				// the toast differs.
				m_eService.setEnableAllUsers(true, new CommandResultCallback() {
					@Override
					public void onResult(int valueType, byte[] bVal) {
						if(valueType == 6) {
							Toast.makeText(EAccessSettingsActivity.this, R.string.esettings_toast_enable, Toast.LENGTH_LONG).show();
						} else {
							showCautionAlertDialog(getErrorDescription(bVal));
						}
					}
				});
				break;
	
			case R.id.esettings_disable_all_btn:
				m_eService.setEnableAllUsers(false, new CommandResultCallback() {
					@Override
					public void onResult(int valueType, byte[] bVal) {
						if(valueType == 6) {
							Toast.makeText(EAccessSettingsActivity.this, R.string.esettings_toast_disable, Toast.LENGTH_LONG).show();
						} else {
							showCautionAlertDialog(getErrorDescription(bVal));
						}
					}
				});
				break;
	
			case R.id.esettings_delete_all_btn:
				// Delete-all is sent only from the confirm button; cancel just closes the dialog.
				new AlertDialog.Builder(EAccessSettingsActivity.this).setTitle(R.string.esettings_delete_all_confirm_title).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						m_eService.deleteAllUsers(new CommandResultCallback() {
							@Override
							public void onResult(int valueType, byte[] bVal) {
								if(valueType == 6) {
									Toast.makeText(EAccessSettingsActivity.this, R.string.esettings_toast_delete, Toast.LENGTH_LONG).show();
								} else {
									showCautionAlertDialog(getErrorDescription(bVal));
								}
							}
						});
					}
				}).setNegativeButton(R.string.dialog_cancel, null).show();
				break;
		}
	}

	private void showSetNameDialog()
	{
		final View contView = getLayoutInflater().inflate(R.layout.dialog_name_set, null);
		final EditText editName = (EditText)contView.findViewById(R.id.name_set_edit);
		editName.addTextChangedListener(new TextWatcher() {
	        // Holds the text from before each edit, so an edit that goes over the limit can be
	        // undone.
	        private String contentBefore = "";
	        
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {       
            	contentBefore = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// the device name may take at most 8 bytes
            	if(s.toString().getBytes().length > 8) {
            		// Putting the old text back undoes the edit. This setText fires the watcher
            		// again, but the restored text already passed the same check, so it stops
            		// there. getBytes uses the platform default charset, so one character can take
            		// several of the 8 bytes.
            		editName.setText(contentBefore);
            	}
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		// Set after the watcher is attached, so the stored name goes through the same 8-byte
		// check.
		editName.setText(m_deviceSettings.getDeviceName());
		new AlertDialog.Builder(new ContextThemeWrapper(EAccessSettingsActivity.this, android.R.style.Theme_Holo_Light)).setTitle(R.string.esettings_eaccess_name).setView(contView).setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The trimmed text is what gets sent, so the limit is checked again on it.
				final String strName = editName.getText().toString().trim();
				
				if(strName.getBytes().length > 8) {					
					showCautionAlertDialog(R.string.esettings_toast_name_up_max);
					return;
				}
				
				m_eService.setEAccessName(strName, new CommandResultCallback() {
					@Override
					public void onResult(int valueType, byte[] bVal) {
						if(valueType == 6) {
							Toast.makeText(EAccessSettingsActivity.this, R.string.esettings_toast_name, Toast.LENGTH_LONG).show();
							
							// The label and the device entry change only after the reply confirms
							// the new name.
							m_textName.setText(strName);
							m_deviceSettings.setDeviceName(strName);
						} else {
							showCautionAlertDialog(getErrorDescription(bVal));
						}
					}
				});
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).create().show();
	}

	/**
	 * Opens a seek dialog starting at the shown duration, or 5 if the view is empty. Its maximum
	 * of 255 is the most one unsigned byte holds, which matches the one-byte read-back.
	 */
	private void showSetOpenDurationDialog()
	{
		NumberSeekDialogFragment numberSeekDialogFragment = new NumberSeekDialogFragment();
		if(!TextUtils.isEmpty(m_textDuration.getText().toString())) {
			// Starts from whatever the view shows, which after read-back is the device's value.
			numberSeekDialogFragment.setInitProgress(Integer.valueOf(m_textDuration.getText().toString()));
		} else {
			numberSeekDialogFragment.setInitProgress(5);
		}
		numberSeekDialogFragment.setProgressMax(255);
		numberSeekDialogFragment.setSuffix(getString(R.string.unit_s));
		numberSeekDialogFragment.setDialogTitle(getString(R.string.esettings_open_duration));
		numberSeekDialogFragment.setOnNumberSetListener(new NumberSeekDialogFragment.OnNumberSetListener(){
			@Override
			public void onSet(final int num) {
				m_eService.setOpenDuration(num, new CommandResultCallback() {
					@Override
					public void onResult(int valueType, byte[] bVal) {
						if(valueType == 6) {
							Toast.makeText(EAccessSettingsActivity.this, R.string.esettings_toast_duration, Toast.LENGTH_LONG).show();
							// num is final so the callback can show the value that was sent once
							// it is accepted.
							m_textDuration.setText(String.valueOf(num));
						} else {
							showCautionAlertDialog(getErrorDescription(bVal));
						}
					}
				});
			}
			
			@Override
			public void onCancel() {
				
			}
			
		});
		numberSeekDialogFragment.show(getSupportFragmentManager(), "DurationSet");
	}

	/**
	 * Works like the duration dialog, with default 3, no unit suffix, and setFaultNumber as the
	 * command.
	 */
	private void showSetFaultNumberDialog()
	{
		NumberSeekDialogFragment numberSeekDialogFragment = new NumberSeekDialogFragment();
		if(!TextUtils.isEmpty(m_textFault.getText().toString())) {
			numberSeekDialogFragment.setInitProgress(Integer.valueOf(m_textFault.getText().toString()));
		} else {
			numberSeekDialogFragment.setInitProgress(3);
		}
		numberSeekDialogFragment.setProgressMax(255);
		numberSeekDialogFragment.setDialogTitle(getString(R.string.esettings_fault_tolerant));
		numberSeekDialogFragment.setOnNumberSetListener(new NumberSeekDialogFragment.OnNumberSetListener(){
			@Override
			public void onSet(final int num) {
				m_eService.setFaultNumber(num, new CommandResultCallback() {
					@Override
					public void onResult(int valueType, byte[] bVal) {
						if(valueType == 6) {
							Toast.makeText(EAccessSettingsActivity.this, R.string.esettings_toast_fault, Toast.LENGTH_LONG).show();
							m_textFault.setText(String.valueOf(num));
						} else {
							showCautionAlertDialog(getErrorDescription(bVal));
						}
					}
				});
			}
			
			@Override
			public void onCancel() {
				
			}
			
		});
		numberSeekDialogFragment.show(getSupportFragmentManager(), "FaultSet");
	}

	/**
	 * Edits the minimum open distance in metres, starting from the stored centimetre value divided
	 * by 100.
	 */
	private void showSetMinDistanceDialog()
	{
		final View contView = getLayoutInflater().inflate(R.layout.dialog_float_set, null);
		final EditText editDistance = (EditText)contView.findViewById(R.id.float_set_edit);
		editDistance.setText(""+ (((double)m_deviceSettings.getMinOpenDistance()) / 100));
		// XMinMaxDecimalTextWatcher is given the bounds 0.0 and 10.0 for the typed metres.
		editDistance.addTextChangedListener(new XMinMaxDecimalTextWatcher(0.0, 10.0));

		new AlertDialog.Builder(new ContextThemeWrapper(EAccessSettingsActivity.this, android.R.style.Theme_Holo_Light)).setTitle(R.string.esettings_open_min_distance).setView(contView).setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{			
				String strDistance = ((EditText) (((AlertDialog) dialog).findViewById(R.id.float_set_edit))).getText().toString().trim();
				// the dialog shows metres; the device takes centimetres
				final int distanceCM;
				try {
					// Example: "2.35" gives 2.35 * 100, rounded to 235 centimetres.
					distanceCM = (int) Math.round(Double.valueOf(strDistance) * 100);
				} catch (NumberFormatException e) {
					// an emptied field, or a lone "." or "-", holds no distance, so nothing is sent
					return;
				}
				// Rounding after scaling keeps "0.29", whose product falls just below 29, at 29.
				m_eService.setMinimumDistance(distanceCM, new CommandResultCallback() {
					@Override
					public void onResult(int valueType, byte[] bVal) {
						if(valueType == 6) {
							Toast.makeText(EAccessSettingsActivity.this, R.string.esettings_toast_distance, Toast.LENGTH_LONG).show();
							// The stored entry is updated only on success, then the label is
							// rebuilt from it, e.g. 235 shows as "2.35".
							m_deviceSettings.setMinOpenDistance(distanceCM);
							m_textDistance.setText(String.valueOf((double) m_deviceSettings.getMinOpenDistance() / 100));
						} else {
							showCautionAlertDialog(getErrorDescription(bVal));
						}
					}
				});
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).create().show();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		m_eService = ((EService.EBinder) service).getService();

		// initEAccessSettings needs the service, so it runs only here.
		initEAccessSettings();
		// The read waits for the connection, then 500 ms more.
		readHandler.sendEmptyMessageDelayed(0, 500);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Clearing the reference makes readBackParameters and initEAccessSettings do nothing until
		// the service connects again.
		m_eService = null;
	}

}
