/*
 * Lets the user view and change the profile name and pincode stored by EService. onCreate binds to
 * the service, and the two fields are filled once onServiceConnected delivers the service. The
 * Save button in the custom action bar hands the trimmed values back through setNewUserProfile.
 * The name is kept to 16 bytes both while typing and again at save time. The service reference is
 * null until the connection arrives and after it drops, so saving in those windows does nothing.
 */
package com.dalrira.e1196.UI.Activity;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrira.e1196.R;
import com.dalrira.e1196.Service.EService;

public class UserSettingsActivity extends BaseActivity implements ServiceConnection {
    private EditText m_editUserName = null;
    private EditText m_editPassword = null;

    private Button m_btnShareCard = null;

    /**
     * Bound service instance: assigned in onServiceConnected and cleared in onServiceDisconnected;
     * the save handler checks it for null before use.
     */
    private EService m_sService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        initActionBar();

        m_editUserName = (EditText) findViewById(R.id.user_settings_name_edit);
        m_editPassword = (EditText) findViewById(R.id.user_settings_pincode_edit);

        m_btnShareCard = (Button) findViewById(R.id.user_setting_share_btn);
        m_btnShareCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserSettingsActivity.this, ShareCardActivity.class));
            }
        });

        // Reject input that makes the name longer than 16 bytes
        m_editUserName.addTextChangedListener(new TextWatcher() {
            private String contentBefore = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the whole text before each edit, so onTextChanged can put it back if
                // the edit goes over the limit.
                contentBefore = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String contentCurr = s.toString();
                // The limit counts bytes from String.getBytes() in the platform charset, not
                // characters: under UTF-8, six three-byte characters make 18 bytes and are
                // refused, while sixteen ASCII letters pass.
                if(contentCurr.getBytes().length > 16) {
                    // setText runs this watcher again with the restored text.
                    m_editUserName.setText(contentBefore);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Intent intentService = new Intent(this, EService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later
        // and fills the fields, so they start empty.
        bindService(intentService, this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService call made in onCreate.
        unbindService(this);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_user_settings);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action));
        actionBar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

        View viewActionBar = actionBar.getCustomView();
        Button btnBack = (Button) viewActionBar.findViewById(R.id.user_settings_back_btn);
        Button btnSave = (Button) viewActionBar.findViewById(R.id.user_settings_save_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = m_editUserName.getText().toString().trim();
                String pincode = m_editPassword.getText().toString().trim();
                // Checked again on the trimmed value at save time, because the fields can also be
                // filled from the service in onServiceConnected.
                if(name.getBytes().length > 16) {
                    showCautionAlertDialog(R.string.function_select_name_up_max);
                    return;
                }

                // Without a connected service the click shows no toast and stores nothing.
                if(m_sService != null) {
                    m_sService.setNewUserProfile(name, pincode);
                    Toast.makeText(UserSettingsActivity.this, R.string.user_settings_toast_save_success, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        m_sService = ((EService.EBinder) service).getService();
        // These setText calls also pass through the name field's length watcher.
        m_editUserName.setText(m_sService.getProfileUserName());
        m_editPassword.setText(m_sService.getProfilePassword());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        m_sService = null;
    }
}
