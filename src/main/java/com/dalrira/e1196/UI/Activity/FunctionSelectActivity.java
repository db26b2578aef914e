/*
 * Shows a function-selection screen titled with the NAME extra and, on first creation, adds one of
 * two fragments, chosen by the PERMISSION extra.
 */
package com.dalrira.e1196.UI.Activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalrira.e1196.R;
import com.dalrira.e1196.UI.Fragment.FunctionSelectFragment;
import com.dalrira.e1196.UI.Fragment.FunctionSelectManagerFragment;

public class FunctionSelectActivity extends BaseActivity
{
	private int m_iLevel = 0;
	private TextView m_textTitle = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must run before the title is set, since this is what assigns m_textTitle.
		initActionBar();
		
		Intent intent = getIntent();
        String userName = intent.getStringExtra("NAME");
        // A missing PERMISSION extra reads as 0.
        int userPermission = intent.getIntExtra("PERMISSION", 0); 
		
		m_textTitle.setText(userName);
		
		// A recreated activity gets its fragment back from the saved state, so one is added only
		// on the first creation.
		if(userPermission == 1 && savedInstanceState == null) {
			FunctionSelectFragment functionSelectFragment = new FunctionSelectFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(android.R.id.content, functionSelectFragment);
			transaction.commit();
		} else if(userPermission == 2 && savedInstanceState == null) {
			FunctionSelectManagerFragment functionSelectManagerFragment = new FunctionSelectManagerFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(android.R.id.content, functionSelectManagerFragment);
			transaction.commit();
		}		
	}

	@Override
	protected void onResume()
	{		
		super.onResume();
	}

	private void initActionBar()
	{
		// Installs the back-and-title bar, whose back button calls onBackPressed.
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.actionbar_back_title);
		actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action));
		actionbar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
		
		View v = actionbar.getCustomView();
		m_textTitle = (TextView)v.findViewById(R.id.action_title_text);
		
		Button btnBack = (Button)v.findViewById(R.id.action_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}
}
