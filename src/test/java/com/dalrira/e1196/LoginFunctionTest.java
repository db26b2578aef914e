package com.dalrira.e1196;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrira.e1196.UI.Activity.FunctionSelectActivity;
import com.dalrira.e1196.UI.Activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInLock;

/** Log in to a lock, the function menus, enrol me and the master password. */
@RunWith(RobolectricTestRunner.class)
public class LoginFunctionTest {
    private static final String MAC = "00:11:22:33:44:01";
    private EAccessHost m_host;
    private StandInLock m_lock;
    private LoginActivity m_login;

    @Before
    public void setUp() throws Exception {
        m_host = new EAccessHost();
        m_lock = new StandInLock(m_host.m_app, MAC, "Front", "master", "1234", -55);
        m_lock.addUser("Bob", "5678");
        m_lock.start();
        m_login = m_host.openLoginList();
    }

    @After
    public void tearDown() {
        m_host.close(m_lock);
    }

    /**
     * Reads the newest alert dialog, whichever screen showed it.
     */
    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Idles first so the menu's adapter is filled before its rows are counted.
     */
    private int menuSize(FunctionSelectActivity menu) {
        m_host.idle(200);
        return ((ListView) menu.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    @Test
    public void loginNeedsAProfileNameAndGivesEachLevelItsMenu() throws Exception {
        // With no profile set, login returns null and shows the profile caution.
        assertNull(m_host.login(m_login, MAC, "1234"));
        assertEquals(m_login.getString(R.string.login_caution_user_settings), latestMessage());

        m_host.m_service.setNewUserProfile("Ann", "0000");
        assertNull(m_host.login(m_login, MAC, "9999"));
        assertTrue(m_host.waitFor(() -> latestMessage().equals(
                m_login.getString(R.string.response_nak_error_e1)), 8000));
        // a password longer than its 8 bytes is refused as well
        ShadowAlertDialog.reset();
        // Dialogs were reset just before, so the E1 dialog from the wrong password cannot satisfy
        // this check; the 13 characters exceed the 8 bytes allowed.
        assertNull(m_host.login(m_login, MAC, "1234567890123"));
        assertEquals(m_login.getString(R.string.response_nak_error_e1), latestMessage());

        FunctionSelectActivity master = m_host.login(m_login, MAC, "1234");
        // The master level arrives as PERMISSION 1 and gets 6 menu rows; the manager level below
        // is PERMISSION 2 with 2 rows.
        assertEquals(1, master.getIntent().getIntExtra("PERMISSION", 0));
        assertEquals(6, menuSize(master));
        // leaving the menu logs out, and the lock then drops the link
        m_host.m_controller.pause().stop().destroy();
        // Both the lock's login level and the service's BLE status must return to 0.
        assertTrue(m_host.waitFor(() -> m_lock.getLoginLevel() == 0
                && m_host.m_service.getBleStatus() == 0, 8000));

        FunctionSelectActivity manager = m_host.login(m_login, MAC, "5678");
        assertEquals(2, manager.getIntent().getIntExtra("PERMISSION", 0));
        assertEquals(2, menuSize(manager));
        // each session has its own IV: the login frame's head, the same in the 1st, 2nd and 4th
        // session, is sent as other bytes each time
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(MAC)).getBluetoothGatts();
        // Takes the first four bytes of the last write on each chosen session's GATT; a set of 3
        // means no two of those sessions sent that head as the same bytes.
        Set<String> heads = new HashSet<>();
        for (int i : new int[]{0, 1, 3})
            heads.add(Arrays.toString(Arrays.copyOf(shadowOf(gatts.get(i)).getLatestWrittenBytes(), 4)));
        assertEquals(3, heads.size());
    }

    @Test
    public void aDroppedLinkReturnsToTheLoginList() throws Exception {
        // When the lock drops the link after a login, the app must start the login list with
        // FLAG_ACTIVITY_CLEAR_TOP.
        m_host.m_service.setNewUserProfile("Ann", "0000");
        assertNotNull(m_host.login(m_login, MAC, "1234"));
        m_lock.dropLink();
        assertTrue(m_host.waitFor(() -> shadowOf(m_host.m_app).peekNextStartedActivity() != null, 8000));
        Intent back = shadowOf(m_host.m_app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void enrollMeKeepsThisPhoneInTheLock() throws Exception {
        m_host.m_service.setNewUserProfile("Ann", "0000");
        // Bob's password logs in at the manager level, whose first row is enrol me.
        FunctionSelectActivity menu = m_host.login(m_login, MAC, "5678");
        menuSize(menu);
        ListView list = (ListView) menu.findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        // The lock goes from Bob alone to two users, and the new one carries this app's UUID and
        // the profile name.
        assertTrue(m_host.waitFor(() -> m_lock.getUsers().size() == 2, 8000));
        StandInLock.User phone = m_lock.getUsers().get(1);
        assertTrue(Arrays.equals(m_host.m_service.getAppUUID(), phone.uuid));
        assertEquals("Ann", phone.name);
        assertTrue(m_host.waitFor(() -> menu.getString(R.string.enroll_me_succeed)
                .equals(ShadowToast.getTextOfLatestToast()), 4000));
        // a name over 16 bytes goes in its first 16
        m_host.m_service.setNewUserProfile("Seventeen bytes!!", "0000");
        // The second enrolment is checked on the same entry at index 1, which is then named
        // "Seventeen bytes!".
        list.performItemClick(null, 0, 0);
        assertTrue(m_host.waitFor(() -> m_lock.getUsers().get(1).name.equals("Seventeen bytes!"), 8000));
    }

    @Test
    public void changePasswordChecksItsFieldsThenTheLockTakesIt() throws Exception {
        m_host.m_service.setNewUserProfile("Ann", "0000");
        FunctionSelectActivity menu = m_host.login(m_login, MAC, "1234");
        menuSize(menu);
        ListView list = (ListView) menu.findViewById(android.R.id.list);
        // Each row holds the name, password and confirmation, then the expected message: an empty
        // name, an empty password, an empty confirmation, and then a mismatch of 1 and 2.
        String[][] cases = {
                {"", "1", "1", menu.getString(R.string.function_select_name_null)},
                {"Boss", "", "1", menu.getString(R.string.function_select_password_null)},
                {"Boss", "1", "", menu.getString(R.string.function_select_confirm_null)},
                {"Boss", "1", "2", menu.getString(R.string.function_select_confirm_not_same)},
        };
        // A fresh dialog is opened for each case, and the check reads the newest dialog, which is
        // the error shown after the positive click.
        for (String[] c : cases) {
            AlertDialog dialog = openChangePassword(list);
            fill(dialog, c[0], c[1], c[2]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            m_host.idle(200);
            assertEquals(c[3], latestMessage());
        }
        // a name over 16 bytes is not taken by the name field
        AlertDialog dialog = openChangePassword(list);
        EditText name = (EditText) dialog.findViewById(R.id.change_password_name_edit);
        name.setText("Seventeen bytes!!");
        // The field starts with the profile name Ann and keeps it when 17 bytes are typed.
        assertEquals("Ann", name.getText().toString());

        fill(dialog, "Boss", "4321", "4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the lock's master password and its name change, and the service's profile name then
        // follows to Boss.
        assertTrue(m_host.waitFor(() -> "4321".equals(m_lock.getMasterPassword()), 8000));
        assertEquals("Boss", m_lock.getMasterName());
        assertTrue(m_host.waitFor(() -> "Boss".equals(m_host.m_service.getProfileUserName()), 4000));
    }

    @Test
    public void recreatedScreensKeepOneListAndATapBeforeTheBindWaits() throws Exception {
        // The test first waits for the device list fragment so that its state is part of the saved
        // bundle.
        m_host.m_service.setNewUserProfile("Ann", "0000");
        // each screen made again from its saved state, as Android recreates it
        m_host.waitFor(() -> m_login.m_fragXDevices != null, 4000);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup(saved()).get();
        m_host.idle(300);
        // One fragment means the restored list was reused, not added a second time.
        assertEquals(1, login.getSupportFragmentManager().getFragments().size());
        Intent intent = m_host.login(login, MAC, "1234").getIntent();
        m_host.idle(300);
        FunctionSelectActivity menu = Robolectric.buildActivity(FunctionSelectActivity.class, intent).setup(saved()).get();
        m_host.idle(300);
        assertEquals(1, menu.getSupportFragmentManager().getFragments().size());

        // the manager menu's password row, tapped before the service is bound, waits for it
        ListView list = Robolectric.buildActivity(FunctionSelectActivity.class, new Intent(m_host.m_app,
                FunctionSelectActivity.class).putExtra("PERMISSION", 2)).create().start().get().findViewById(android.R.id.list);
        // This menu is only created and started, with PERMISSION 2 set by hand, so the first tap
        // can come before the service is bound.
        list.performItemClick(null, 1, 1);
        m_host.idle(200);
        // After the looper has run, the row is tapped again, and the newest dialog must hold Ann
        // from the profile.
        list.performItemClick(null, 1, 1);
        m_host.idle(100);
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.change_password_name_edit);
        assertEquals("Ann", name.getText().toString());
    }

    /**
     * Saves the state of the host's current controller, as Android does before recreating a
     * screen.
     */
    private Bundle saved() {
        Bundle state = new Bundle();
        m_host.m_controller.saveInstanceState(state);
        return state;
    }

    private AlertDialog openChangePassword(ListView list) {
        // Row 5 of the master menu opens the change-password dialog.
        list.performItemClick(null, 5, 5);
        m_host.idle(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void fill(AlertDialog dialog, String name, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.change_password_name_edit)).setText(name);
        ((EditText) dialog.findViewById(R.id.change_passowrd_passowrd_edit)).setText(password);
        ((EditText) dialog.findViewById(R.id.change_password_confirm_edit)).setText(confirm);
    }
}
