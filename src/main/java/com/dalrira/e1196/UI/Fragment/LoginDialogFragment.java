/*
 * Asks for a password and logs in to the device that the host LoginActivity has selected. The
 * service and device are copied from the host when the dialog is built. Confirm passes the trimmed
 * password to the service's login. On success the service's filter and auto mode are stopped and
 * FunctionSelectActivity opens with MAC, NAME and PERMISSION extras. On failure the error code is
 * wrapped in a one-byte array for the host's error description.
 */
package com.dalrira.e1196.UI.Fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrira.e1196.R;
import com.dalrira.e1196.Service.EAccessLoginCallback;
import com.dalrira.e1196.Service.EService;
import com.dalrira.e1196.UI.Activity.BaseActivity;
import com.dalrira.e1196.UI.Activity.FunctionSelectActivity;
import com.dalrira.e1196.UI.Activity.LoginActivity;
import com.dalrira.e1196.XDevice;

public class LoginDialogFragment extends DialogFragment {
	private EService m_sService						= null;
	private XDevice device 							= null;
	private LoginActivity loginActivity				= null;
	private BaseActivity baseActivity 				= null;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both fields hold the same activity, so the host must be a LoginActivity that is also a
		// BaseActivity.
		loginActivity 	= (LoginActivity)getActivity();
		baseActivity	= (BaseActivity)getActivity();
		// These are copies taken when the dialog is built; later changes to the host's fields are
		// not seen here.
		m_sService 		= loginActivity.m_sService;
		device 			= loginActivity.device;

		final Dialog dialog = new Dialog(getActivity(),android.R.style.Theme_Holo_Dialog_NoActionBar);
		dialog.setContentView(R.layout.dialog_login);
		final EditText editPassword = (EditText)dialog.findViewById(R.id.login_passowrd_edit);
		Button btnConfirm = (Button)dialog.findViewById(R.id.login_confirm_btn);
		Button btnCancel = (Button)dialog.findViewById(R.id.login_cancel_btn);
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedConfirmButton(dialog,editPassword.getText().toString().trim());
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickedCancelButton(dialog);
				dialog.dismiss();
			}
		});	
		return dialog;
	}
	
	protected void onClickedConfirmButton(Dialog dialog, String strPassword) {
		if(m_sService != null) {
			m_sService.login(device.getDeviceAddress(), strPassword, new EAccessLoginCallback() {
				
				@Override
				public void onLoginSucceed(int permission) {
					
					m_sService.stopFilterAndAuto();
					
					Intent intent = new Intent(loginActivity, FunctionSelectActivity.class);
					intent.putExtra("MAC", device.getDeviceAddress());
					intent.putExtra("NAME", device.getDeviceName());
					intent.putExtra("PERMISSION", permission);
					loginActivity.startActivity(intent);
				}
				
				@Override
				public void onLoginFailed(int errorCode) {
					byte[] errCode = new byte[1];
					// The cast keeps only the low 8 bits; for example, 0x1A5 becomes 0xA5.
					errCode[0] = (byte)errorCode;
					baseActivity.showCautionAlertDialog(baseActivity.getErrorDescription(errCode));
				}
			});
		}

		// The dialog closes without waiting for the login result. The callbacks use the
		// activities, not the dialog.
		dismiss();
	}
	
	/**
	 * An empty hook. The cancel button dismisses the dialog after calling it.
	 */
	protected void onClickedCancelButton(Dialog loginDialog) {
		
	}
}
