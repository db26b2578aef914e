/*
 * Base for the app's activities. Pause and resume report to the application's transition timer, so
 * the application can tell when the app leaves the foreground. It also supplies caution dialogs, a
 * lookup from a response status byte to a message, and a press-back-twice rule for exiting from
 * the root activity.
 */
package com.dalrira.e1196.UI.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.dalrira.e1196.EAccessApplication;
import com.dalrira.e1196.R;

public class BaseActivity extends FragmentActivity {
    // App全局变量
    protected EAccessApplication m_appEAccess = null;
    // 上一次按下BACK键的时间
    private long m_lLastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application must be cached here, before onResume and onPause use it, and subclasses
        // reach shared state through it.
        m_appEAccess = (EAccessApplication) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming cancels the pending background flag, so a switch between activities that
        // finishes within the two-second grace period does not count as leaving the app.
        m_appEAccess.stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Starts the countdown. If no activity resumes before it fires, the application marks
        // itself as being in the background.
        m_appEAccess.startActivityTransitionTimer();
    }

    /**
     * Shows a one-button caution dialog with a Holo light theme, whose button only dismisses it.
     */
    public void showCautionAlertDialog(String strMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this,
                        android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(R.string.dialog_title_caution);
        builder.setMessage(strMessage);
        builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Same dialog, taking a string resource id instead of text.
     */
    public void showCautionAlertDialog(int iMessage){
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this,
                        android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(R.string.dialog_title_caution);
        builder.setMessage(iMessage);
        builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Only the first byte is read, as unsigned. An empty array throws, and any code not listed
     * falls to the default message.
     */
    public String getErrorDescription(byte[] bytesStatus) {
        String strDescription = null;

        switch (bytesStatus[0] & 0xFF) {
            case 0xAE: {
                strDescription = getString(R.string.response_nak_error_ae);
            }
            break;

            case 0xE0: {
                strDescription = getString(R.string.response_nak_error_e0);
            }
            break;

            case 0xE1: {
                strDescription = getString(R.string.response_nak_error_e1);
            }
            break;

            case 0xE2: {
                strDescription = getString(R.string.response_nak_error_e2);
            }
            break;

            case 0xE3: {
                strDescription = getString(R.string.response_nak_error_e3);
            }
            break;

            case 0xE4: {
                strDescription = getString(R.string.response_nak_error_e4);
            }
            break;

            case 0xE5: {
                strDescription = getString(R.string.response_nak_error_e5);
            }
            break;

            case 0xE6: {
                strDescription = getString(R.string.response_nak_error_e6);
            }
            break;

            case 0xE7: {
                strDescription = getString(R.string.response_nak_error_e7);
            }
            break;

            case 0xE8: {
                strDescription = getString(R.string.response_nak_error_e8);
            }
            break;

            case 0xED: {
                strDescription = getString(R.string.response_nak_error_ed);
            }
            break;

            // 其它错误
            default: {
                strDescription =
                        getString(R.string.response_nak_error_default);
            }
            break;
        }

        return strDescription;
    }

    @Override
    public void onBackPressed() {
        // Only the task's root activity uses the double-press rule; other activities go back
        // normally.
        if (isTaskRoot()) {
            pressBackToExit();
        } else {
            super.onBackPressed();
        }
    }

    protected void pressBackToExit() {
        // A press 1500 ms after the last toast exits, since 1500 is not above 2000, and exactly
        // 2000 ms also exits. A press 2500 ms after the last toast shows the toast again and
        // restarts the window.
        long lCurrentTime = System.currentTimeMillis();

        // 两次按BACK键间隔在2秒内则退出
        if (lCurrentTime - m_lLastBackPressTime > 2000L) {
            // m_lLastBackPressTime starts at 0, so the first press always lands in this branch.
            m_lLastBackPressTime = lCurrentTime;
            Toast.makeText(this, getString(R.string.exit_app),
                    Toast.LENGTH_SHORT).show();
        } else {
            // This closes only this activity.
            finish();
        }
    }
}
