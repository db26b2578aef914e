/*
 * Shows a modal picker in which a seek bar chooses a whole number, echoes the current value plus a
 * suffix in a text view, and reports the choice to a listener. The setters only store fields, and
 * onCreateDialog reads those fields once when it builds the dialog, so callers must set them
 * before showing the fragment. The set button passes the bar's progress to onSet and the cancel
 * button calls onCancel, each only when a listener is registered.
 */
package com.dalrira.e1196.UI.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrira.e1196.R;

public class NumberSeekDialogFragment extends DialogFragment
{
	/**
	 * Receives the outcome of the dialog; each button press runs one of the two methods when a
	 * listener is set.
	 */
	public interface OnNumberSetListener
	{
		void onSet ( int iValue );

		void onCancel ();
	}

	private OnNumberSetListener m_listenerSet = null;

	private int				m_iProgressMax  = 0;
	private int 			m_iProgressInit	= 0;
	private String			m_strSuffix		= "";
	private String			m_dialogTitle   = "";

	@NonNull
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		LayoutInflater inflaterDialog = getActivity().getLayoutInflater();
		View viewDialog = inflaterDialog.inflate( R.layout.dialog_num_set, null );

		final TextView  textCurrent	= (TextView) viewDialog.findViewById( R.id.num_set_text );
		final SeekBar   seekBar		= (SeekBar) viewDialog.findViewById( R.id.num_set_seek );
		// Zero keeps the maximum defined in the layout. The maximum is set before the progress so
		// the initial value is not clamped to the old range.
		if ( m_iProgressMax != 0 )
		{
			seekBar.setMax( m_iProgressMax );
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// With a suffix of " s", a progress of 30 shows as "30 s".
				textCurrent.setText( progress + m_strSuffix );
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		} );

		// This runs after the listener is attached, so when it changes the bar's progress the text
		// view receives the initial value.
		seekBar.setProgress( m_iProgressInit );

		return new AlertDialog.Builder( new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light ) )
				.setTitle( m_dialogTitle )
				.setView( viewDialog )
				.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if ( m_listenerSet != null )
						{
							m_listenerSet.onSet( seekBar.getProgress() );
						}
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if ( m_listenerSet != null )
						{
							m_listenerSet.onCancel();
						}
					}
				})
				.create();
	}

	public void setOnNumberSetListener ( OnNumberSetListener listener )
	{
		m_listenerSet = listener;
	}

	public void setSuffix ( String strSuffix )
	{
		m_strSuffix = strSuffix;
	}

	public void setProgressMax ( int iProgressMax )
	{
		m_iProgressMax = iProgressMax;
	}

	public void setInitProgress ( int iInitProgress )
	{
		m_iProgressInit = iInitProgress;
	}

	public void setDialogTitle(String strDialogTitle)
	{
		m_dialogTitle = strDialogTitle;
	}
}
