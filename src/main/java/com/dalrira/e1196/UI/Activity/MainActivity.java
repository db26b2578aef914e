/*
 * Runs the main lock screen. It binds EService for door opening and polls every 1500 ms to pick
 * which door's address and name fill the title bar and whether the lock controls are enabled. A
 * door-status broadcast receiver, live between onStart and onStop, moves the lock button through
 * opening, waiting and opened states via changeLockStatus. A short tap on the lock opens the
 * titled door only when the BLE stream is disconnected. A press held for longClickDuration opens
 * it only when the persisted switch is on. The title-bar drop-down switches between auto mode,
 * which follows the nearest device, and one fixed device.
 */
package com.dalrira.e1196.UI.Activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.dalrira.e1196.EAccessApplication;
import com.dalrira.e1196.R;
import com.dalrira.e1196.Service.DoorOpenCallback;
import com.dalrira.e1196.Service.EService;
import com.dalrira.e1196.XDevice;
import com.gallelix.embedalibrary.bleStream.BleStream;
import com.sevenheaven.iosswitch.ShSwitchView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	
	public static final String TAG = "MainActivity";

	/**
	 * Hold time in milliseconds before a press on the lock button counts as a long press.
	 */
	private int longClickDuration = 3000;
	/**
	 * True while a finger is down on the lock button; the delayed long-press runnable checks it
	 * instead of being removed on release.
	 */
	private boolean isLongPress = false;
	/**
	 * Set once the long-press runnable has fired, so the following release neither opens the door
	 * again nor shows an error.
	 */
	private boolean isLongPressExecuted = false;
	
	
	public MainActivity() {
	}
	
	
	
	/**
	 * Values passed to changeLockStatus: opening starts the shake animation, waiting clears it and
	 * resumes polling, opened marks the button selected.
	 */
	private final int DOOR_STATUS_OPENING = 0;
	private final int DOOR_STATUS_WAITING = 1;
	private final int DOOR_STATUS_OPENED = 2;
	
	private TextView	m_textAutoTitle = null;
	private ImageButton m_btnSettings = null;
	private ImageButton m_btnLock = null;
	private ImageView m_imgBox = null;
	private ImageButton m_btnAuto = null;
	private ImageButton m_btnPerson = null;
	private ShSwitchView m_switch = null;
	
	private SharedPreferences m_shareSharedPreferences = null;
	
	private EService m_serviceEAccess = null;
	private Timer m_timerUpdateTitle = null;
	/**
	 * True while the title follows the nearest device and incoming broadcasts. False once a device
	 * is picked from the drop-down, which pins m_strTitleMac.
	 */
	private boolean m_bAuto = true;
	private ListPopupWindow m_popDropDown = null;
	private ArrayList<Pair<String, String>> m_listDropDown = null;
	/**
	 * Address of the door shown in the title and passed to openDoor. Auto polling sets it to null
	 * when no nearest device exists.
	 */
	private String m_strTitleMac = null;	
	private Animation m_animOpen = null;
	private BroadcastReceiver m_receiverDoorStatus = null;
	private ServiceConnection m_connEService = null;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		initActionBar();
		
		m_btnLock = (ImageButton) findViewById(R.id.main_lock_btn);
		m_imgBox = (ImageView) findViewById(R.id.main_box_img);
		m_btnAuto = (ImageButton) findViewById(R.id.main_auto_btn);
		m_btnPerson = (ImageButton) findViewById(R.id.main_person_btn);
		m_btnSettings = (ImageButton) findViewById(R.id.main_setting_btn);
		m_switch = (ShSwitchView) findViewById(R.id.switch_view);
		m_shareSharedPreferences = getSharedPreferences("E1196", Context.MODE_PRIVATE);
		
		// The switch state is kept under the key "Bi" and defaults to on. The long-press path only
		// opens the door while it is on.
		boolean bSwitchOn = m_shareSharedPreferences.getBoolean("Bi", true);
		
		m_switch.setOn(bSwitchOn);
		m_switch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean isOn) {
				// Saved on every toggle, so the next onCreate restores the same state.
				m_shareSharedPreferences.edit().putBoolean("Bi", isOn).commit();
			}
		});
		
		
		m_btnSettings.setOnClickListener(this);
		m_btnLock.setOnClickListener(this);
		m_btnAuto.setOnClickListener(this);
		m_btnPerson.setOnClickListener(this);
		m_btnLock.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

		        if(event.getAction() == MotionEvent.ACTION_DOWN) {
		            // Start the long-press countdown.
		            isLongPress = true;
		            isLongPressExecuted = false;
		            // Nothing removes this runnable on release. It runs after 3000 ms regardless,
		            // and does nothing if isLongPress was cleared by ACTION_UP in between.
		            new Handler().postDelayed(new Runnable() {
		                @Override
		                public void run() {
		                    if(isLongPress) {
		                    	isLongPressExecuted = true;
		                		
		                		// isLongPressExecuted is already set here, so even an ignored long
		                		// press keeps the release from falling through to a tap-open.
		                		if (m_switch.isOn() == false || m_serviceEAccess == null) {
		                			return;
		                		}
		                		
		                		changeLockStatus(DOOR_STATUS_OPENING);
		                		// Polling stops during the open attempt so the timer can't replace
		                		// m_strTitleMac or the title mid-operation.
		                		stopUpdateDoorStatus();
		                		
		                		m_serviceEAccess.openDoor(m_strTitleMac, true, new DoorOpenCallback() {
		                			
		                			@Override
		                			public void onSucceed() {
		                				Log.v(TAG, "openDoor: onSucceed");
		                				
		                			}
		                			
		                			@Override
		                			public void onFailed(int result) {
		                				Log.v(TAG, "openDoor: onFailed");
		                				
		                				// A failed long-press open restarts polling and returns
		                				// the button to waiting, but shows no dialog, unlike the
		                				// tap path.
		                				startUpdateDoorStatus();
		                				changeLockStatus(DOOR_STATUS_WAITING);
		                				
		                			}
		                		});
		                    }
		                }
		           }, longClickDuration);
		        }
		        
		        // Cancel the long press
		        else if (event.getAction() == MotionEvent.ACTION_UP) {
		            isLongPress = false;
		            
		            if (isLongPressExecuted) {
		            	return true;
		            }
		            
		            isLongPressExecuted = false;
		            
		            // A tap only starts an open when the BLE stream reports STATUS_DISCONNECTED.
		            // Any other status, or an unbound service, drops the tap silently.
		            if (m_serviceEAccess == null || m_serviceEAccess.getBleStatus() != BleStream.STATUS_DISCONNECTED) {
		            	// service not yet bound, or BLE busy
		            	return true;
		            }
		            
            		changeLockStatus(DOOR_STATUS_OPENING);
            		stopUpdateDoorStatus();
            		
            		m_serviceEAccess.openDoor(m_strTitleMac, false, new DoorOpenCallback() {
            			
            			@Override
            			public void onSucceed() {
            				Log.v(TAG, "openDoor: onSucceed");
            			}
            			
            			@Override
            			public void onFailed(int result) {
            				Log.v(TAG, "openDoor: onFailed");
            				
            				startUpdateDoorStatus();
            				changeLockStatus(DOOR_STATUS_WAITING);
            				
            				// The result is narrowed to one byte for getErrorDescription, keeping
            				// its low 8 bits: a result of 258 becomes 2.
            				byte[] errorCode = new byte[1];
                			errorCode[0] = (byte) result;
                			String strError = getErrorDescription(errorCode);
                			showCautionAlertDialog(strError);
                			
            			}
            		});
            	
		        }
		        // Every touch event is consumed, so lock button taps are handled here rather than
		        // in onClick.
		        return true;
		    }
		});
		
		
		m_appEAccess = (EAccessApplication) getApplication();
		
		// Binding completes asynchronously, so m_serviceEAccess stays null until
		// onServiceConnected, and every use of it must tolerate that.
		bindEService();
		
	}



	@Override
	protected void onStart() {
		super.onStart();
		
		// The receiver is created and registered once per start. onStop unregisters it and resets
		// the field, so each onStart pairs with one onStop.
		if (m_receiverDoorStatus == null) {
			m_receiverDoorStatus = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					
					String strMac = intent.getStringExtra("device_mac");
					int nStatus = intent.getIntExtra("door_status", 0);
					String strName = intent.getStringExtra("door_name");
					
					// In auto mode the broadcast's door becomes the titled door, so the address
					// check below always passes for it.
					if (m_bAuto) {
						m_strTitleMac = strMac;
						m_textAutoTitle.setText(strName);
					}
					
					if (!strMac.equals(m_strTitleMac)) {
						return;
					}
					
					// Status 0 means waiting and 1 means opened; other values change nothing. A
					// missing extra reads as 0.
					if (nStatus == 0) {
						changeLockStatus(DOOR_STATUS_WAITING);
					}
					else if (nStatus == 1) {
						changeLockStatus(DOOR_STATUS_OPENED);
					}
				}
			};
			
			registerReceiver(m_receiverDoorStatus, new IntentFilter("com.gallelix.access.door_status_change"));
		}
	}



	@Override
	protected void onResume() {
		super.onResume();
		
		startUpdateDoorStatus();
		
		if (m_serviceEAccess != null) {
			// Skipped while the binding has not connected yet.
			m_serviceEAccess.restartFilterAndAuto();
		}
		
	}



	@Override
	protected void onPause() {
		super.onPause();
		
		// No polling while the activity is not in the foreground; onResume starts it again.
		stopUpdateDoorStatus();
		
	}



	@Override
	protected void onStop() {
		super.onStop();
		
		if (m_receiverDoorStatus != null) {
			unregisterReceiver(m_receiverDoorStatus);
			m_receiverDoorStatus = null;
		}
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the connection made by bindEService in onCreate.
		unbindService(m_connEService);
	}


	private void initActionBar() {
		
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.actionbar_main);
		actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action));
		actionbar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
		
		m_textAutoTitle = (TextView) actionbar.getCustomView().findViewById(R.id.main_title_text);

		m_textAutoTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDevicesInDropDown();
			}
		});
	}
	
	private void bindEService() {
		
		Intent intent = new Intent(MainActivity.this, EService.class);
		m_connEService = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The only place the service reference is set; onServiceDisconnected leaves it as
				// it was.
				m_serviceEAccess = ((EService.EBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};

		bindService(intent, m_connEService, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Returns at once when a timer already exists, so the several callers (onResume, failure
	 * callbacks, changeLockStatus) share one timer. The first tick comes after 200 ms, then one
	 * every 1500 ms. Ticks run on the Timer thread, so the view work is posted to the UI thread.
	 */
	private synchronized void startUpdateDoorStatus() {

		if (m_timerUpdateTitle != null) {
			return;
		}
		
		m_timerUpdateTitle = new Timer();
		
		m_timerUpdateTitle.schedule(new TimerTask() {
			@Override
			public void run() {
				
				if (m_bAuto) {
					m_textAutoTitle.post(new Runnable() {
						
						@Override
						public void run() {
							
							// Auto mode asks the application for the nearest device. If there is
							// none, the address and title are cleared and the lock and box are
							// disabled.
							XDevice deviceNearest = m_appEAccess.getNearestDevice();
							
							if (deviceNearest == null) {
								m_strTitleMac = null;
								m_textAutoTitle.setText("");
								m_btnLock.setEnabled(false);
								m_imgBox.setEnabled(false);
								return;
							}
		
							m_strTitleMac = deviceNearest.getDeviceAddress();
							m_textAutoTitle.setText(deviceNearest.getDeviceName());
							
							m_btnLock.setEnabled(true);
							m_imgBox.setEnabled(true);
							
						}
					});
				}
				else {
					m_textAutoTitle.post(new Runnable() {
						
						@Override
						public void run() {
							// Manual mode looks up the chosen address in the service's device
							// list. If it is absent, the controls are disabled but the title and
							// address are kept.
							XDevice deviceSelected = m_serviceEAccess.getDeviceList().get(m_strTitleMac);
							
							if (deviceSelected == null) {
								m_btnLock.setEnabled(false);
								m_imgBox.setEnabled(false);
								return;
							}
							
							m_textAutoTitle.setText(deviceSelected.getDeviceName());
							
							m_btnLock.setEnabled(true);
							m_imgBox.setEnabled(true);
							
						}
					});
				}
				
			}
		}, 200, 1500);
	}
	
	/**
	 * A cancelled Timer cannot schedule again, so the field is reset to null and the next start
	 * builds a new one.
	 */
	private synchronized void stopUpdateDoorStatus() {
		if (m_timerUpdateTitle != null) {
			m_timerUpdateTitle.cancel();
			m_timerUpdateTitle = null;
		}
	}

	/**
	 * Builds two parallel lists and requires a bound service. Adapter row 0 is "Auto", and adapter
	 * row i corresponds to m_listDropDown entry i-1.
	 */
	private List<String> initDropDownList() {
		List<String> listAdapter = new ArrayList<String>();
		listAdapter.add("Auto");
		
		m_listDropDown = new ArrayList<Pair<String,String>>();
		
		ArrayList<XDevice> listDevices = new ArrayList<XDevice>(m_serviceEAccess.getDeviceList());
		
		for (XDevice device : listDevices) {
			listAdapter.add(device.getDeviceName());
			
			m_listDropDown.add(new Pair<String, String>(device.getDeviceName(), device.getDeviceAddress()));
		}
		
		return listAdapter;
	}

	private void showDevicesInDropDown() {
		
		if (m_popDropDown == null) {
			
			m_popDropDown = new ListPopupWindow(this);
			
			int nWidth = getResources().getDimensionPixelSize(R.dimen.name_item_width);
			m_popDropDown.setWidth(nWidth);
			m_popDropDown.setAnchorView(m_textAutoTitle);
			// Centres the popup under the title. With a 300 px popup and a 100 px title, the
			// offset is -(150 - 50) = -100.
			m_popDropDown.setHorizontalOffset(-(nWidth / 2 - m_textAutoTitle.getWidth() / 2));
			
			m_popDropDown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Row 0 returns to auto mode and leaves the title for the next poll to set.
					// Row 2 pins the address of m_listDropDown.get(1).
					if (position == 0) {
						m_bAuto = true;
					}
					else {
						m_bAuto = false;
						m_strTitleMac = m_listDropDown.get(position - 1).second;
						
						String strText = (String) parent.getItemAtPosition(position);
						m_textAutoTitle.setText(strText);
					}
					m_popDropDown.dismiss();
				}
			});
		}
		
		// The list is rebuilt on every show, so it reflects the service's current devices.
		List<String> list = initDropDownList(); 
		
		ArrayAdapter<String> adapterContent = new ArrayAdapter<String>(this, R.layout.item_name, R.id.name, list);
		
		m_popDropDown.setAdapter(adapterContent);
		m_popDropDown.show();
		
	}

	private void changeLockStatus(int nStatus) {
		
		if (nStatus == DOOR_STATUS_OPENING) {
			// The shake animation is loaded once and reset before each start.
			if (m_animOpen == null) {
				m_animOpen = AnimationUtils.loadAnimation(this, R.anim.lock_shake);
			}
			m_animOpen.reset();
			m_btnLock.startAnimation(m_animOpen);
		}
		else if(nStatus == DOOR_STATUS_WAITING) {
			if (m_animOpen != null) {
				m_animOpen.cancel();
				m_btnLock.clearAnimation();
			}
			
			m_btnLock.setSelected(false);
			
			// Returning to waiting resumes title polling; the opened state leaves polling as it
			// is.
			startUpdateDoorStatus();
		}
		else if (nStatus == DOOR_STATUS_OPENED) {
			if (m_animOpen != null) {
				m_animOpen.cancel();
				m_btnLock.clearAnimation();
			}
			m_btnLock.setSelected(true);
		}
		
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.main_lock_btn:
			// Taps on the lock are handled by its touch listener.
			break;
		case R.id.main_auto_btn:
			// Toggles the button's selected state and passes the new value to the service. This
			// needs the service to be bound.
			boolean bBackAuto = !v.isSelected();
			v.setSelected(bBackAuto);
			
			m_serviceEAccess.setBackAuto(bBackAuto);
			break;
		case R.id.main_person_btn:
			// Polling stops before leaving; onResume restarts it on return.
			stopUpdateDoorStatus();
			startActivity(new Intent(this, UserSettingsActivity.class));
			break;
		case R.id.main_setting_btn:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		default:
			break;
		}
		
	}
	
}
