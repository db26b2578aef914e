/*
 * Shows the manager's menu of functions and carries out each choice through the bound EService.
 * The fragment binds the service when attached and keeps it in m_sService until the service
 * disconnects. On detach it logs out and unbinds. A tap either enrolls or opens a change-password
 * form whose input is checked before it reaches the service. Service answers arrive through
 * CommandResultCallback and become a toast or a caution dialog from the host
 * FunctionSelectActivity. A file returned from a content picker starts a restore that the service
 * runs while a RestoreProgressDialogFragment is on screen.
 */
package com.dalrira.e1196.UI.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrira.e1196.R;
import com.dalrira.e1196.Service.CommandResultCallback;
import com.dalrira.e1196.Service.EService;
import com.dalrira.e1196.UI.Activity.FunctionSelectActivity;
import com.dalrira.e1196.UI.Dialog.RestoreProgressDialogFragment;
import com.ralvifen.xview.XMumProgress.XMumProgressDialog;

public class FunctionSelectManagerFragment extends ListFragment implements ServiceConnection {

	private ArrayAdapter<String> m_adapterFunctions = null;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected. The click handler
	 * and the restore path check it before starting any work.
	 */
	private EService m_sService = null;
	/**
	 * Casting the host to FunctionSelectActivity makes that activity type a requirement; any other
	 * host fails with a ClassCastException when the fragment attaches.
	 */
	private FunctionSelectActivity m_activityFuncSelect = null;
	/**
	 * At most one waiting dialog is held, so a new one always replaces the old one.
	 */
	private XMumProgressDialog m_dialogWaiting = null;
	/**
	 * onActivityResult acts only on results that come back with this code.
	 */
	public static final int REQUEST_CODE_GET_CONTENT = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Binding is asynchronous, so m_sService stays null until onServiceConnected runs.
		// BIND_AUTO_CREATE starts the service if it is not already running.
		getActivity().bindService(new Intent(getActivity(), EService.class), this, Context.BIND_AUTO_CREATE);
		m_activityFuncSelect = (FunctionSelectActivity)getActivity();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// One row is built for each string in the array, so the array order decides which position
		// the click handler sees.
		m_adapterFunctions = new ArrayAdapter<String>(getActivity(), R.layout.item_function, R.id.function_text, getResources().getStringArray(R.array.eaccess_functions_manager));
		setListAdapter(m_adapterFunctions);
		getListView().setBackgroundResource(R.drawable.bg_main);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow the order of the eaccess_functions_manager array. 0 enrolls, 1
				// changes the password once the service is bound, and any other row does nothing.
				if(position == 0) {
					enrollMe();
				} else if(position == 1 && m_sService != null) {
					onChangePassword();
				}
			}
		});
	}

	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);
       
        // A restore starts only for this request code, RESULT_OK, a non-empty path and a bound
        // service. A cancelled pick shows nothing.
        if (requestCode == REQUEST_CODE_GET_CONTENT) {  
            if (resultCode == Activity.RESULT_OK) {  
                Uri uri = data.getData();  
                if (uri != null) {  
                    // The shared helper on FunctionSelectFragment turns the returned content Uri
                    // into a file path.
                    String filePath = FunctionSelectFragment.getRestoreFilePath(getActivity(), uri);
                    
                    if(!TextUtils.isEmpty(filePath) && m_sService != null) {
                    	//start restore
                    	final RestoreProgressDialogFragment fragment = new RestoreProgressDialogFragment();
                    	fragment.setRestoreEventListener(new RestoreProgressDialogFragment.RestoreEventListener() {
							
							@Override
							public void onFinished(int status) {
								fragment.dismiss();
							}
							
							@Override
							public void onCanceled() {
								// The service is told to stop before the dialog closes.
								m_sService.stopRestore();
								fragment.dismiss();
							}
						});
                    	// The dialog is shown before startRestore is called and is passed to it as
                    	// the second argument.
                    	fragment.show(getActivity().getSupportFragmentManager(), "RestoreProgressDialog");
                    	m_sService.startRestore(filePath, fragment);
                    }
                }  
            }  
        }  
    }
	
	/**
	 * Does nothing while the service is unbound, so a tap made before binding finishes is dropped.
	 */
	private void enrollMe() {
		if(m_sService != null) {
			m_sService.enrollMe(new CommandResultCallback() {
				
				@Override
				public void onResult(int ret, byte[] data) {
					// Result 6 is the only value treated as success. Any other result shows the
					// description built from the data bytes.
					if(ret == 6) {
						Toast.makeText(getActivity(), R.string.enroll_me_succeed, Toast.LENGTH_LONG).show();
					} else {
						// The host activity turns the returned bytes into the message shown.
						m_activityFuncSelect.showCautionAlertDialog(m_activityFuncSelect.getErrorDescription(data));
					}
				}
			});
		}
	}

	/**
	 * Builds the change-password form with the name prefilled from the service's profile. On
	 * confirm the checks run in a fixed order: empty name, name over 16 bytes, empty password,
	 * empty confirmation, then mismatch. The first check that fails shows a caution and stops.
	 * AlertDialog buttons close the form on any press, so after a failed check the user has to
	 * open it again.
	 */
	private void onChangePassword() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_change_password, null);
		
		final EditText editName = (EditText) dialogView.findViewById(R.id.change_password_name_edit);
		final EditText editPassword = (EditText) dialogView.findViewById(R.id.change_passowrd_passowrd_edit);
		final EditText editConfirm = (EditText) dialogView.findViewById(R.id.change_password_confirm_edit);
		
		// limit the name to 16 bytes by restoring the previous text
		editName.addTextChangedListener(new TextWatcher() {

			// Holds the text as it was just before each edit so onTextChanged can put it back.
			private String contentBefore = "";
			@Override
			public void afterTextChanged(Editable editable) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count,
					int after) {
				String strContent = text.toString();
				contentBefore = strContent;
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				String strContent = text.toString();
				// getBytes uses the default charset, which is UTF-8 on Android. For example, six
				// characters of 3 bytes each come to 18 bytes, which is over 16, so the edit is
				// rolled back.
				int lengthByte = strContent.getBytes().length;
				
				if(lengthByte > 16) {
					// setText runs the watcher again. The restored text is at most 16 bytes, so
					// that second pass does not roll back again.
					editName.setText(contentBefore);
					return;
				}
			}
		});
		
		// The watcher is attached first, so it also checks the prefilled name. A stored name over
		// 16 bytes is rolled back to the empty field.
		editName.setText(m_sService.getProfileUserName());
		
		new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light))
		.setTitle(R.string.function_select_change_password)
		.setView(dialogView)
		.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// All three values are trimmed before checking, so a name made only of spaces
				// counts as empty. The trimmed values are what get sent.
				String name = editName.getText().toString().trim();
				String password = editPassword.getText().toString().trim();
				String confirm = editConfirm.getText().toString().trim();
				
				if(TextUtils.isEmpty(name)) {
					showCautionAlertDialog(R.string.function_select_name_null);
					return;
				}
				
				int length = name.getBytes().length;
				if(length > 16) {
					showCautionAlertDialog(R.string.function_select_name_up_max);
					return;
				}
				
				if(TextUtils.isEmpty(password)) {
					showCautionAlertDialog(R.string.function_select_password_null);
					return;
				}
				
				if(TextUtils.isEmpty(confirm)) {
					showCautionAlertDialog(R.string.function_select_confirm_null);
					return;
				}
				
				if(!password.equals(confirm)) {
					showCautionAlertDialog(R.string.function_select_confirm_not_same);
					return;
				}
				
				// As in enrollMe, a result of 6 is the only success.
				m_sService.changeMasterPassword(name, password, new CommandResultCallback() {
					
					@Override
					public void onResult(int ret, byte[] data) {
						if(ret == 6) {
							Toast.makeText(getActivity(), R.string.function_select_change_password_succeed, Toast.LENGTH_LONG).show();
						} else {
							// The host is read when the callback fires, not from the cached field.
							FunctionSelectActivity activity = (FunctionSelectActivity) getActivity();
							activity.showCautionAlertDialog(activity.getErrorDescription(data));
						}
					}
				});
			}
		})
		.create().show();
	}
	
	public void showCautionAlertDialog(int stringId) {
		new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog))
		.setTitle(R.string.dialog_title_caution)
		.setMessage(stringId)
		.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create().show();
	}
	
	/**
	 * Any dialog that is already showing is closed first, so only one waiting dialog is ever on
	 * screen.
	 */
	public void showWaitingDialog() {
		if(m_dialogWaiting != null) {
			m_dialogWaiting.dismiss();
			m_dialogWaiting = null;
		}
		
		m_dialogWaiting = new XMumProgressDialog(getActivity());
		m_dialogWaiting.show();
	}
	
	public void dismissWaitingDialog() {
		if(m_dialogWaiting != null) {
			m_dialogWaiting.dismiss();
			m_dialogWaiting = null;
		}
	}
	
	@Override
	public void onDetach() {
		// Logout goes to the service while the reference is still held. Unbinding follows.
		if(m_sService != null) {
			m_sService.logout();
		}

		getActivity().unbindService(this);
		super.onDetach();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast requires the binder to be an EService.EBinder, which means the service is local
		// to the app.
		m_sService = ((EService.EBinder)binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing the reference makes later taps and restore results skip their service calls.
		m_sService = null;
	}
}
