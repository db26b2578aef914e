/*
 * Displays restore progress as a bar and a percentage label, driven by an observable that notifies
 * this fragment with RestoreReport objects. Progress reports update the widgets through post calls
 * so the change runs on the widget's thread. A finished report forwards its status to the
 * registered listener, and the cancel button calls the listener's onCanceled. The fragment never
 * dismisses itself; the listener decides when it closes.
 */
package com.dalrira.e1196.UI.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrira.e1196.R;
import com.dalrira.e1196.Service.RestoreReport;

import java.util.Observable;
import java.util.Observer;

public class RestoreProgressDialogFragment extends DialogFragment implements Observer
{
	public interface RestoreEventListener
	{
		void onFinished ( int status );
		void onCanceled ();
	}

	private TextView m_textPercent			= null;
	private ProgressBar	m_progressRestore	= null;

	private RestoreEventListener m_listenerRestoreEvent = null;

	@NonNull
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		LayoutInflater inflaterDialog = getActivity().getLayoutInflater();
		View viewDialog = inflaterDialog.inflate( R.layout.dialog_restore,  null );

		// The views are kept in fields because update reads them later; until this runs they are
		// null and progress reports skip them.
		m_textPercent = (TextView)viewDialog.findViewById( R.id.restore_percent_text );
		m_textPercent.setText( "0%" );
		m_progressRestore = (ProgressBar)viewDialog.findViewById( R.id.restore_progress );

		return new AlertDialog.Builder( new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light ) )
				.setTitle( R.string.function_select_restore )
				.setView( viewDialog )
				.setNegativeButton( R.string.dialog_cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						if ( m_listenerRestoreEvent != null )
						{
							m_listenerRestoreEvent.onCanceled();
						}
					}
				})
				.create();
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// The class must match exactly, so subclasses of RestoreReport and any other notification
		// argument are ignored.
		if (arg != null && arg.getClass().equals(RestoreReport.class))
		{
			final RestoreReport sReport = (RestoreReport) arg;
			if (sReport.type == RestoreReport.TYPE_PROGRESS)
			{
				Log.v("Restore",  "Restore: " + sReport.sendNumber + ":" + sReport.total );
				// Example: 3 of 8 sent gives 37.5, which the int casts below show as 37 on the bar
				// and "37%" in the label.
				final double percent = sReport.sendNumber/(double)sReport.total * 100;
				if ( m_progressRestore != null )
				{
					m_progressRestore.post(new Runnable()
					{
						@Override
						public void run()
						{
							m_progressRestore.setProgress((int)percent);
						}
					});
				}
				if ( m_textPercent != null )
				{
					m_textPercent.post( new Runnable()
					{
						@Override
						public void run()
						{
							m_textPercent.setText ( (int)percent + "%" );
						}
					});
				}
			} else if ( sReport.type == RestoreReport.TYPE_FINISHED )
			{
				if ( m_listenerRestoreEvent != null )
				{
					m_listenerRestoreEvent.onFinished( sReport.status );
				}
			}
		}
	}

	public void setRestoreEventListener ( RestoreEventListener event )
	{
		m_listenerRestoreEvent = event;
	}
}
