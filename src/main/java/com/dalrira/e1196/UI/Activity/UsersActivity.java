/*
 * Shows the users known to the device behind EService, and lets a level-1 login add, enable,
 * disable or delete them. onCreate binds the service; onServiceConnected reads the login level,
 * installs the swipe menu for level 1 only, shows the waiting dialog and calls refreshUsers.
 * refreshUsers sends command 176, and parseUserData splits the reply into EUser records on a
 * background thread before posting the adapter update to the UI thread. Adding a user sends a
 * packed 24-byte record with command 163 and refreshes the list on success. Swipe actions send the
 * user's name with commands 177, 178 or 179 and change only the local row when the result is 6.
 */
package com.dalrira.e1196.UI.Activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalrira.e1196.R;
import com.dalrira.e1196.Service.CommandResultCallback;
import com.dalrira.e1196.Service.EService;
import com.dalrira.e1196.Users.EUser;
import com.dalrira.e1196.Users.UsersAdapter;
import com.dalrira.e1196.Util.ConvertUtil;
import com.ralvifen.xview.XMumProgress.XMumProgressDialog;
import com.ralvifen.xview.XSwipeMenuView.SwipeMenu;
import com.ralvifen.xview.XSwipeMenuView.SwipeMenuCreator;
import com.ralvifen.xview.XSwipeMenuView.SwipeMenuItem;
import com.ralvifen.xview.XSwipeMenuView.SwipeMenuListView;

import java.util.ArrayList;

public class UsersActivity extends BaseActivity implements ServiceConnection {
    private SwipeMenuListView m_vlistSwipeUsers = null;
    private ImageButton m_btnAddUser = null;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private EService m_eService = null;
    /**
     * Login level read from the service on connect; only level 1 gets the swipe menu.
     */
    private int m_iLoginLevel = 0;

    /**
     * Created by the first successful parseUserData; stays null until a user list has arrived.
     */
    private UsersAdapter m_adapterUsers = null;
    /**
     * Created on first use by showWaitingDialog and reused after that.
     */
    private XMumProgressDialog m_dialogWaiting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        initActionBar();

        m_vlistSwipeUsers = (SwipeMenuListView) findViewById(R.id.user_list);

        m_btnAddUser = (ImageButton) findViewById(R.id.users_add_btn);

        Intent intentService = new Intent(this, EService.class);
        bindService(intentService, this, BIND_AUTO_CREATE);

        Intent intent = getIntent();
        if(intent != null) {
            // PERMISSION 1 shows the add button and 2 hides it; any other value, including the
            // default 0 when the extra is missing, leaves the layout's visibility.
            int iPermission = intent.getIntExtra("PERMISSION", 0);
            if (iPermission == 1) {
                m_btnAddUser.setVisibility(Button.VISIBLE);
            } else if (iPermission == 2) {
                m_btnAddUser.setVisibility(Button.INVISIBLE);
            }
        }

        m_btnAddUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getLayoutInflater();
                View dialogViewObj = inflater.inflate(R.layout.dialog_add_user, null);
                final EditText editName = (EditText) dialogViewObj.findViewById(R.id.add_name_edit);
                // Reject input that makes the name longer than 16 bytes
                editName.addTextChangedListener(new TextWatcher() {
                    // Text before the edit, restored when an edit pushes the name past 16 bytes.
                    private String contentBefore = "";

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        contentBefore = s.toString();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String contentCurr = s.toString();
                        // Same byte-based limit as at save time: under UTF-8, six three-byte
                        // characters (18 bytes) are refused.
                        if(contentCurr.getBytes().length > 16) {
                            editName.setText(contentBefore);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                DialogInterface.OnClickListener listenerOK = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pincode field is looked up through the shown dialog, while the name
                        // field is captured from the inflated view.
                        EditText editPin = (EditText) ((AlertDialog) dialog).findViewById(R.id.add_password_edit);
                        String newName = editName.getText().toString().trim();
                        String newPin = editPin.getText().toString().trim();

                        // Checks run in order: empty name, name over 16 bytes, empty pincode; the
                        // first failure shows a caution and sends nothing.
                        if(TextUtils.isEmpty(newName)) {
                            showCautionAlertDialog(R.string.users_error_name_empty);
                            return;
                        }

                        if(newName.getBytes().length > 16) {
                            showCautionAlertDialog(R.string.function_select_name_up_max);
                            return;
                        }

                        if(TextUtils.isEmpty(newPin)) {
                            showCautionAlertDialog(R.string.users_error_pincode_empty);
                            return;
                        }

                        // Payload: pincode at offset 0, name at offset 8
                        byte[] bytesName = newName.getBytes();
                        byte[] bytesPasswd = newPin.getBytes();
                        // Fixed 24-byte buffer: bytes 0–7 hold the pincode and 8–23 the name, with
                        // unused bytes left zero; pincode "1234" fills bytes 0–3 and name "Amy"
                        // fills bytes 8–10.
                        byte[] bytesContent = new byte[24];
                        System.arraycopy(bytesPasswd, 0, bytesContent, 0, bytesPasswd.length);
                        System.arraycopy(bytesName, 0, bytesContent, 8, bytesName.length);

                        // Shown before sending; on success refreshUsers dismisses it after the
                        // reload, and on failure it is dismissed below.
                        showWaitingDialog();
                        byte[] bytesSendCommand = m_eService.formatCommand(163, bytesContent);
                        m_eService.sendCommand(bytesSendCommand, new CommandResultCallback() {
                            @Override
                            public void onResult(int result, byte[] payload) {
                                // Only result 6 counts as success here, and it reloads the whole
                                // list instead of inserting the new user locally.
                                if(result == 6) {
                                    // 添加成功
                                    refreshUsers();
                                } else {
                                    // The first payload byte is read unsigned; the value 226 gets
                                    // its own message and every other value goes through
                                    // getErrorDescription.
                                    if((payload[0] & 0xFF) == 226) {
                                        showCautionAlertDialog(R.string.users_error_pincode_used);
                                    } else {
                                        showCautionAlertDialog(getErrorDescription(payload));
                                    }
                                    // Dismissed only on failure; on success it stays up until
                                    // refreshUsers finishes.
                                    dismissWaitingDialog();
                                }
                            }
                        });
                    }
                };

                // Nothing to do on cancel; the dialog closes by itself.
                DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                // Wrapping the context in Theme_Holo_Light styles the dialog independently of the
                // activity's theme.
                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(UsersActivity.this, android.R.style.Theme_Holo_Light))
                        .setTitle(R.string.users_add_user)
                        .setView(dialogViewObj)
                        .setPositiveButton(R.string.dialog_save, listenerOK)
                        .setNegativeButton(R.string.dialog_cancel, listenerCancel)
                        .create();
                dialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(this);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_back_title);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action));
        actionBar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

        View viewActionBar = actionBar.getCustomView();
        Button btnBack = (Button) viewActionBar.findViewById(R.id.action_back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initSwipeMenu() {
        // Logins with any level other than 1 get the list without a swipe menu.
        if(m_iLoginLevel == 1) {
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem openItem = new SwipeMenuItem(UsersActivity.this);
                    openItem.setBackground(new ColorDrawable(Color.argb(255, 79, 110, 255)));
                    openItem.setTitle(getString(R.string.users_enable));
                    // Each button is 80 dp wide, converted to pixels for the current screen
                    // density.
                    openItem.setWidth((int) ConvertUtil.dp2px(UsersActivity.this, 80));
                    openItem.setTitleColor(Color.WHITE);
                    openItem.setTitleSize(18);

                    SwipeMenuItem closeItem = new SwipeMenuItem(UsersActivity.this);
                    closeItem.setBackground(new ColorDrawable(Color.argb(255, 205, 205, 205)));
                    closeItem.setTitle(getString(R.string.users_disable));
                    closeItem.setWidth((int) ConvertUtil.dp2px(UsersActivity.this, 80));
                    closeItem.setTitleColor(Color.WHITE);
                    closeItem.setTitleSize(18);

                    SwipeMenuItem deleteItem = new SwipeMenuItem(UsersActivity.this);
                    deleteItem.setBackground(new ColorDrawable(Color.argb(255, 255, 33, 18)));
                    deleteItem.setTitle(getString(R.string.users_delete));
                    deleteItem.setWidth((int) ConvertUtil.dp2px(UsersActivity.this, 80));
                    deleteItem.setTitleColor(Color.WHITE);
                    deleteItem.setTitleSize(18);

                    // The order items are added fixes the index passed to onMenuItemClick: 0
                    // enable, 1 disable, 2 delete.
                    menu.addMenuItem(openItem);
                    menu.addMenuItem(closeItem);
                    menu.addMenuItem(deleteItem);
                }
            };

            m_vlistSwipeUsers.setMenuCreator(creator);
            m_vlistSwipeUsers.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                    // The row position indexes the adapter, which exists because rows are only
                    // shown after parseUserData has set it.
                    final EUser userCurr = (EUser) m_adapterUsers.getItem(position);
                    if (index == 0) { //0:開啟
                        // An already enabled user sends no command.
                        if (userCurr.isEnable()) {
                            return false;
                        }

                        // 16-byte payload holding the name at offset 0, zero-padded; the same
                        // layout is used for disable and delete.
                        byte[] bytesContent = new byte[16];
                        byte[] bytesNameLogin = userCurr.getName().getBytes();
                        System.arraycopy(bytesNameLogin, 0, bytesContent, 0, bytesNameLogin.length);
                        byte[] bytesSendCommand = m_eService.formatCommand(177, bytesContent);
                        m_eService.sendCommand(bytesSendCommand, new CommandResultCallback() {
                            @Override
                            public void onResult(int result, byte[] payload) {
                                if (result == 6) {
                                    // Local state and the row change only when the result is 6;
                                    // any other result leaves the row as it was, with no message.
                                    userCurr.setEnable(true);
                                    m_adapterUsers.notifyDataSetChanged();
                                }
                            }
                        });
                    } else if (index == 1) { //1:關閉
                        // An already disabled user sends no command.
                        if (!userCurr.isEnable()) {
                            return false;
                        }

                        byte[] bytesContent = new byte[16];
                        byte[] bytesNameLogin = userCurr.getName().getBytes();
                        System.arraycopy(bytesNameLogin, 0, bytesContent, 0, bytesNameLogin.length);
                        byte[] bytesSendCommand = m_eService.formatCommand(178, bytesContent);
                        m_eService.sendCommand(bytesSendCommand, new CommandResultCallback() {
                            @Override
                            public void onResult(int result, byte[] payload) {
                                if (result == 6) {
                                    userCurr.setEnable(false);
                                    m_adapterUsers.notifyDataSetChanged();
                                }
                            }
                        });
                    } else if (index == 2) { //2:刪除
                        byte[] bytesContent = new byte[16];
                        byte[] bytesNameLogin = userCurr.getName().getBytes();
                        System.arraycopy(bytesNameLogin, 0, bytesContent, 0, bytesNameLogin.length);
                        byte[] bytesSendCommand = m_eService.formatCommand(179, bytesContent);
                        m_eService.sendCommand(bytesSendCommand, new CommandResultCallback() {
                            @Override
                            public void onResult(int result, byte[] payload) {
                                if (result == 6) {
                                    // Removes by the position captured when the menu was clicked.
                                    m_adapterUsers.remove(position);
                                    m_adapterUsers.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    return false;
                }
            });
        }
    }

    // 用户管理
    private void refreshUsers() {
        // Does nothing before the service is connected or after it disconnects.
        if(m_eService != null) {
            // Command 176 carries no payload.
            byte[] bytesSendCommand = m_eService.formatCommand(176, null);
            m_eService.sendCommand(bytesSendCommand, new CommandResultCallback() {
                @Override
                public void onResult(int result, byte[] payload) {
                    // Any result other than 13 is treated as an error; the result code is wrapped
                    // in a one-byte array so getErrorDescription can read it the way it reads a
                    // reply payload.
                    if (result != 13) {
                        dismissWaitingDialog();
                        byte[] bytes = new byte[1];
                        bytes[0] = (byte) result;
                        showCautionAlertDialog(getErrorDescription(bytes)); // 弹出错误信息
                    } else {
                        parseUserData(payload);
                    }
                }
            });
        }
    }

    // Each user record is 25 bytes: flags, 8-byte pincode, 16-byte name
    private void parseUserData(final byte[] data) {
        // Parsing runs off the UI thread; every view and adapter change below is posted back
        // through the list view.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 當前使用者詳細資訊
                boolean isEnable = false; // 激活
                int iLoginLevel = 0; // 验证等级
                byte[] bytesName = new byte[16]; // 用户名
                byte[] bytesPwd = new byte[8]; // 密碼

                ArrayList<EUser> userList = new ArrayList<EUser>();
                for (int i=0; i<data.length; i++) {
                    // i % 25 is the offset inside the current record: i = 30 is offset 5 of the
                    // second record, so it goes to pincode byte 4.
                    int iRecordPos = i%25;
                    if(iRecordPos == 0) {
                        // Flags byte: bit 0x80 sets the enabled flag and bit 0x40 sets level 1,
                        // else 0; 0xC0 gives an enabled level-1 user, 0x80 an enabled level-0
                        // user.
                        isEnable = (data[i] & 0x80) > 0;  // 開啟
                        iLoginLevel = (data[i] & 0x40) > 0 ? 1 : 0; // 管理員
                    } else if(iRecordPos > 0 && iRecordPos < 9) {
                        bytesPwd[iRecordPos-1] = data[i];
                    } else {
                        bytesName[iRecordPos-9] = data[i];
                    }

                    // A user is added only when offset 24 is reached, so a partial record at the
                    // end is dropped: 60 bytes give two users and the last 10 bytes are ignored.
                    if(iRecordPos == 24) {
                        // String.trim removes characters up to U+0020, which includes the zero
                        // bytes left as padding.
                        String name = new String(bytesName);
                        String passwd = new String(bytesPwd);
                        EUser user = new EUser(name.trim(), passwd.trim(), iLoginLevel, isEnable);
                        userList.add(user);

                        // Fresh buffers and default flags for the next record, since the previous
                        // strings and EUser have already been built.
                        bytesName = new byte[16]; // 用户名
                        bytesPwd = new byte[8]; // 密碼
                        isEnable = false; // 激活
                        iLoginLevel = 0;
                    }
                }

                // The first refresh creates the adapter and attaches it to the list; later
                // refreshes keep the adapter and swap in the new list.
                if(m_adapterUsers == null) {
                    m_adapterUsers = new UsersAdapter(UsersActivity.this, userList);
                    m_vlistSwipeUsers.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissWaitingDialog();
                            m_vlistSwipeUsers.setAdapter(m_adapterUsers);
                            m_adapterUsers.notifyDataSetChanged();
                        }
                    });
                } else {
                    // The list is swapped on the UI thread, which reads it while it shows the rows.
                    m_vlistSwipeUsers.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissWaitingDialog();
                            m_adapterUsers.setUserList(userList);
                            m_adapterUsers.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Synchronized on the activity; the isShowing check keeps a second call from showing the same
     * dialog twice.
     */
    private synchronized void showWaitingDialog() {
        if(m_dialogWaiting == null) {
            m_dialogWaiting = new XMumProgressDialog(this);
            m_dialogWaiting.setCanceledOnTouchOutside(false);
        }

        if(!m_dialogWaiting.isShowing()) {
            m_dialogWaiting.show();
        }
    }

    private synchronized void dismissWaitingDialog() {
        // The null check makes this a no-op if the dialog was never shown.
        if(m_dialogWaiting != null) {
            m_dialogWaiting.dismiss();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        m_eService = ((EService.EBinder) service).getService();
        // The login level must be read before initSwipeMenu, which depends on it.
        m_iLoginLevel = m_eService.getLoginInfo().getLoginLevel();

        initSwipeMenu();
        // The waiting dialog opens before the first refresh; refreshUsers dismisses it when the
        // list arrives or an error is shown.
        showWaitingDialog();
        refreshUsers();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After this, refreshUsers does nothing until the service reconnects.
        m_eService = null;
    }
}
