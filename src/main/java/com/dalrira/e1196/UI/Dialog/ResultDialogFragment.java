/*
 * Shows a result dialog in one of two modes: a single free-text result, or a record with a name
 * and start and end times laid out in its own block. Callers choose the mode by which setResult
 * overload they call before the dialog is built, and a non-empty single string takes precedence
 * over the three-field form. Both buttons notify the optional callback and then dismiss the
 * dialog.
 */
package com.dalrira.e1196.UI.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.e1196.R;

public class ResultDialogFragment extends DialogFragment
{
	public interface ResultCallback
	{
		void onClickPositiveButton ();
		void onClickNegativeButton ();
	}

	/**
	 * All four strings stay null until a setResult call, and TextUtils.isEmpty treats null as
	 * empty in the mode choice below.
	 */
	private String m_strName		= null;
	private String m_strStartTime	= null;
	private String m_strEndTime	= null;
	private String m_strResult		= null;

	private ResultCallback m_callResult	= null;


	/**
	 * 显示结果
	 */
	@NonNull
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		LayoutInflater inflaterDialog = getActivity().getLayoutInflater();
		View viewDialog = inflaterDialog.inflate( R.layout.dialog_qrcode_result, null );

		RelativeLayout layoutResult = (RelativeLayout) viewDialog.findViewById( R.id.result_dialog_qrcode_layout );

		TextView textUnknownResult = (TextView) viewDialog.findViewById( R.id.result_dialog_unknown_result_text );
		// An empty or null single result selects the record layout. Each of its three fields is
		// filled only when non-empty; otherwise the text from the layout stays.
		if ( TextUtils.isEmpty( m_strResult ) )
		{
			if ( !TextUtils.isEmpty( m_strName ) )
			{
				TextView textName = (TextView) viewDialog.findViewById( R.id.result_dialog_name_text );
				textName.setText( m_strName );
			}

			if ( !TextUtils.isEmpty( m_strStartTime ) )
			{
				TextView textStart = (TextView) viewDialog.findViewById( R.id.result_dialog_start_time_text );
				textStart.setText( m_strStartTime );
			}

			if ( !TextUtils.isEmpty( m_strEndTime ) )
			{
				TextView textEnd = (TextView) viewDialog.findViewById( R.id.result_dialog_end_time_text );
				textEnd.setText( m_strEndTime );
			}

			// Only one of the two areas is visible at a time, so the raw text and the record never
			// show together.
			textUnknownResult.setVisibility( View.GONE );
			layoutResult.setVisibility( View.VISIBLE );
		} else
		{
			textUnknownResult.setText( m_strResult );
			textUnknownResult.setVisibility( View.VISIBLE );
			layoutResult.setVisibility( View.GONE );
		}

		return new AlertDialog.Builder( getActivity() )
				.setTitle( R.string.dialog_result_title )
				.setView( viewDialog )
				.setPositiveButton( R.string.dialog_confirm, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						if ( m_callResult != null )
						{
							m_callResult.onClickPositiveButton();
						}

						dialog.dismiss();
					}
				} )
				.setNegativeButton( R.string.dialog_cancel, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						if ( m_callResult != null )
						{
							m_callResult.onClickNegativeButton();
						}

						dialog.dismiss();
					}
				} )
				.create();
	}


	/**
	 * Sets the record-mode values without clearing an earlier single-string result, which would
	 * still take precedence.
	 */
	public void setResult ( String strName, String strStartTime, String strEndTime )
	{
		m_strName		= strName;
		m_strStartTime	= strStartTime;
		m_strEndTime	= strEndTime;
	}

	public void setResult ( String strResult )
	{
		m_strResult = strResult;
	}

	public void setResultCallback ( ResultCallback call )
	{
		m_callResult = call;
	}
}
