/*
 * Presents the master function menu as a list and runs each entry against a bound background
 * service: enrolling, opening the user and settings screens, backup, restore, and changing the
 * master name and password. The fragment binds the service when attached and receives it
 * asynchronously in onServiceConnected, so the service field is null until that callback runs and
 * the service-backed entries do nothing until then. On detach it logs out and unbinds. Restores
 * from the default backup file and from a picked document share one flow: a progress dialog is
 * shown, then passed to the service as the observer of the restore. Service results arrive through
 * callbacks carrying an integer code, and any code other than the one expected for success shows
 * an error built from the returned data.
 */
package com.dalrira.e1196.UI.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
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
import com.dalrira.e1196.UI.Activity.BaseActivity;
import com.dalrira.e1196.UI.Activity.EAccessSettingsActivity;
import com.dalrira.e1196.UI.Activity.FunctionSelectActivity;
import com.dalrira.e1196.UI.Activity.UsersActivity;
import com.dalrira.e1196.UI.Dialog.RestoreProgressDialogFragment;
import com.ralvifen.xview.XMumProgress.XMumProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 功能选择Fragment
 */
public class FunctionSelectFragment extends ListFragment implements ServiceConnection
{
	/**
	 * Request code that onActivityResult accepts as a content-picker result to restore from.
	 */
	public static final int REQUEST_CODE_GET_CONTENT = 0;

	private ArrayAdapter<String>	m_adapterFunctions	= null;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; each call site
	 * checks it or is reached from a branch that did.
	 */
	private EService                m_sService          = null;
	private FunctionSelectActivity  m_activityFuncSelect= null;

	/**
	 * Tracks at most one waiting dialog; showWaitingDialog replaces it and dismissWaitingDialog
	 * clears it.
	 */
	private XMumProgressDialog		m_dialogWaiting		= null;

	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		// Binding with auto-create starts the service if needed. The bound instance arrives later
		// in onServiceConnected, and onDetach releases the binding.
		getActivity().bindService( new Intent(getActivity(), EService.class), this, Service.BIND_AUTO_CREATE );
		// The host activity must be a FunctionSelectActivity, because enrollMe uses it to show
		// error dialogs.
		m_activityFuncSelect = (FunctionSelectActivity)getActivity();
	}

	@Override
	public void onActivityCreated( @Nullable Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		// The positions in the click handler below follow the order of this string array, so
		// reordering the array changes which action each row runs.
		m_adapterFunctions = new ArrayAdapter<String>( getActivity(), R.layout.item_function, R.id.function_text,
				getResources().getStringArray(R.array.eaccess_functions_master) );
		setListAdapter( m_adapterFunctions );

		getListView().setBackgroundResource( R.drawable.bg_main );

		// Set Listener
		getListView().setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, final int position, long id )
			{
				// Entries 3 to 5 need the bound service and are ignored while it is null. Entry 0
				// checks the service inside enrollMe, and entries 1 and 2 only start activities.
				if ( position == 0 )
				{
					// 0:Enroll Me
					enrollMe();
				} else if ( position == 1 )
				{
					// 1:User
					Intent intent = new Intent( getActivity(), UsersActivity.class );
					intent.putExtra( "PERMISSION", 1 );
					startActivity( intent );
				} else if ( position == 2 )
				{
					// 2:Settings
					Intent intent = new Intent( getActivity(), EAccessSettingsActivity.class );
					startActivity( intent );
				} else if ( position == 3 && m_sService != null )
				{
					// 3:Backup
					showWaitingDialog();
					// The waiting dialog is shown before the call and closed first thing in the
					// callback, whatever the result.
					m_sService.backup( new CommandResultCallback()
					{
						@Override
						public void onResult ( int ret, byte[] data )
						{
							dismissWaitingDialog();
							// Backup is treated as successful on code 13. Any other code is turned
							// into a message by the host activity's getErrorDescription using the
							// returned data.
							if ( ret == 13 )
							{
								Toast.makeText( getActivity(), R.string.function_select_backup_succeed, Toast.LENGTH_LONG ).show();
							} else
							{
								BaseActivity activity = (BaseActivity)getActivity();
								activity.showCautionAlertDialog( activity.getErrorDescription(data) );
							}
						}
					});
				} else if ( position == 4 && m_sService != null )
				{
					// 4:Restore
					String filePath = m_sService.getBackupDir() + "user_list";
					File file = new File( filePath );
					// If the default backup file is absent, the click does nothing.
					if ( file.exists() )
					{
						final RestoreProgressDialogFragment fragment = new RestoreProgressDialogFragment();
						fragment.setRestoreEventListener(new RestoreProgressDialogFragment.RestoreEventListener() {
							@Override
							public void onFinished ( int status )
							{
								fragment.dismiss();
							}

							@Override
							public void onCanceled ()
							{
								m_sService.stopRestore();
								fragment.dismiss();
							}
						});
						// The dialog is shown before the restore starts because the service
						// reports progress to it as its Observer. Cancelling stops the restore and
						// dismisses the dialog, while finishing only dismisses it and ignores the
						// status.
						fragment.show( getActivity().getSupportFragmentManager(), "RestoreProgressDialog" );

						m_sService.startRestore( m_sService.getBackupDir() + "user_list", fragment );
					}
				} else if ( position == 5 && m_sService != null )
				{
					// 5:Change Password
					onChangePassword ();
				}
			}
		} );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Handles the content-picker result: the file the URI names is restored once the service is
		// bound.
		if ( requestCode == REQUEST_CODE_GET_CONTENT && resultCode == Activity.RESULT_OK )
		{
			Uri uri = data.getData();
			if ( uri != null )
			{
				String filePath;
				filePath = getRestoreFilePath( getActivity(), uri );
				// A null path from a failed copy, or an unbound service, skips the restore.
				if ( !TextUtils.isEmpty( filePath ) && m_sService != null )
				{
					final RestoreProgressDialogFragment fragment = new RestoreProgressDialogFragment();
					fragment.setRestoreEventListener( new RestoreProgressDialogFragment.RestoreEventListener()
					{
						@Override
						public void onFinished ( int status )
						{
							fragment.dismiss();
						}

						@Override
						public void onCanceled ()
						{
							m_sService.stopRestore();
							fragment.dismiss();
						}
					} );
					fragment.show( getActivity().getSupportFragmentManager(), "RestoreProgressDialog" );

					// Same flow as the default-file restore in the list handler, but with the path
					// resolved from the picked URI.
					m_sService.startRestore( filePath, fragment );
				}
			}
		}
	}

	/**
	 * The file a picked URI names. A content URI's path is its provider's id, not a file, so its
	 * bytes are copied to the cache first; null when they cannot be read.
	 */
	static String getRestoreFilePath( Context context, Uri uri )
	{
		// Any scheme other than content, such as a file URI, returns its path component unchanged.
		if ( !ContentResolver.SCHEME_CONTENT.equals( uri.getScheme() ) )
		{
			return uri.getPath();
		}
		// Every content restore reuses the same cache file name, so each copy overwrites the
		// previous one.
		File file = new File( context.getCacheDir(), "user_list" );
		try
		{
			InputStream in = context.getContentResolver().openInputStream( uri );
			FileOutputStream out = new FileOutputStream( file );
			byte[] buffer = new byte[1024];
			// Copies in 1 KB chunks until read returns -1 at the end of the stream. n is the count
			// actually read, so a short final chunk is written exactly.
			for ( int n; ( n = in.read( buffer ) ) != -1; )
			{
				out.write( buffer, 0, n );
			}
			in.close();
			out.close();
		} catch ( IOException e )
		{
			return null;
		}
		return file.getPath();
	}

	private void enrollMe()
	{
		if ( m_sService != null )
		{
			m_sService.enrollMe( new CommandResultCallback()
			{
				@Override
				public void onResult ( int ret, byte[] data )
				{
					// Enrollment is treated as successful on code 6; other codes show the
					// activity's description of the returned data.
					if ( ret == 6 )
					{
						Toast.makeText( getActivity(), R.string.enroll_me_succeed, Toast.LENGTH_LONG ).show();
					} else
					{
						m_activityFuncSelect.showCautionAlertDialog( m_activityFuncSelect.getErrorDescription(data) );
					}
				}
			});
		}
	}

	private void onChangePassword ()
	{
		LayoutInflater inflaterDialog = getActivity().getLayoutInflater();
		View viewDialog = inflaterDialog.inflate( R.layout.dialog_change_password, null );

		final EditText editName		= (EditText)viewDialog.findViewById( R.id.change_password_name_edit );
		final EditText editPassword		= (EditText)viewDialog.findViewById( R.id.change_passowrd_passowrd_edit );
		final EditText editConfirm		= (EditText)viewDialog.findViewById( R.id.change_password_confirm_edit );

		editName.addTextChangedListener(new TextWatcher()
		{
			// Holds the text as it was before each edit, so an edit that pushes the name over the
			// limit can be reverted.
			private String contentBefore = "";
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				contentBefore = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// names are limited to 16 bytes
				if ( s.toString().getBytes().length > 16 )
				{
					// Setting the text re-enters this watcher with the previous, shorter value,
					// which passes the check. getBytes uses the platform default charset, UTF-8 on
					// Android, so six Chinese characters at three bytes each make 18 bytes and are
					// rejected.
					editName.setText ( contentBefore );
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		// Prefills the name from the service's profile. This method is reached only from the list
		// entry that checks the service is bound.
		String strName = m_sService.getProfileUserName();
		editName.setText( strName );

		final AlertDialog dialog = new AlertDialog.Builder( new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light ) )
				.setTitle(R.string.function_select_change_password)
				.setView(viewDialog)
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				})
				.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Fields are trimmed before validation, so a name made only of spaces
						// counts as empty.
						String strName		= editName.getText().toString().trim();
						String strPassword	= editPassword.getText().toString().trim();
						String strConfirm	= editConfirm.getText().toString().trim();

						// The checks run in order and stop at the first failure with a caution
						// dialog. The service is called only when the name is 1 to 16 bytes and
						// both passwords are non-empty and equal.
						if ( TextUtils.isEmpty( strName ) )
						{
							showCautionAlertDialog( R.string.function_select_name_null );
							return;
						}

						// Measured after trimming, against the same 16-byte limit the watcher
						// enforces while typing.
						byte[] bytes = strName.getBytes();
						if ( bytes.length > 16 )
						{
							showCautionAlertDialog( R.string.function_select_name_up_max );
							return;
						}

						if ( TextUtils.isEmpty( strPassword ) )
						{
							showCautionAlertDialog( R.string.function_select_password_null );
							return;
						}

						if ( TextUtils.isEmpty( strConfirm ) )
						{
							showCautionAlertDialog( R.string.function_select_confirm_null );
							return;
						}

						if ( !strPassword.equals( strConfirm ) )
						{
							showCautionAlertDialog( R.string.function_select_confirm_not_same );
							return;
						}

						m_sService.changeMasterPassword( strName, strPassword,  new CommandResultCallback()
						{
							@Override
							public void onResult ( int ret, byte[] data )
							{
								// Code 6 is treated as success, as in enrollMe.
								if ( ret == 6 )
								{
									Toast.makeText( getActivity(), R.string.function_select_change_password_succeed, Toast.LENGTH_LONG ).show();
								} else
								{
									FunctionSelectActivity activity = (FunctionSelectActivity)getActivity();
									activity.showCautionAlertDialog( activity.getErrorDescription(data) );
								}
							}
						});
					}
				}).create();
		dialog.show();
	}

	public void showCautionAlertDialog ( int resId )
	{
		// Used for the form's validation messages, which come from string resource ids.
		AlertDialog dia = new AlertDialog.Builder( new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light_Dialog ) )
				.setTitle( R.string.dialog_title_caution )
				.setMessage( resId )
				.setPositiveButton( R.string.dialog_confirm, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				} ).create();
		dia.show();
	}

	public void showWaitingDialog ()
	{
		// Dismissing any earlier dialog first keeps a single waiting dialog on screen.
		if ( m_dialogWaiting != null )
		{
			m_dialogWaiting.dismiss();
			m_dialogWaiting = null;
		}

		m_dialogWaiting = new XMumProgressDialog( getActivity() );
		m_dialogWaiting.show();
	}

	public void dismissWaitingDialog ()
	{
		if ( m_dialogWaiting != null )
		{
			m_dialogWaiting.dismiss();
			m_dialogWaiting = null;
		}
	}

	@Override
	public void onDetach()
	{
		// Logout runs before unbinding, and only if the connection completed.
		if ( m_sService != null )
		{
			m_sService.logout();
		}
		// Unbinding always runs, releasing the bind made in onAttach.
		getActivity().unbindService( this );
		super.onDetach();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// called when the connection with the service is established
		m_sService = ((EService.EBinder)service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Clearing the field makes the guarded list entries ignore clicks until the service
		// connects again.
		m_sService = null;
	}
}
