/*
 * Checks the users screen against a StandInLock that each test starts with a master pincode and
 * two users, one of them disabled. The tests log in through EAccessHost, open UsersActivity and
 * wait for its list to fill from the lock. Changes made through the add dialog and the swipe menu
 * are checked both on the rows and in the lock's own user list. Record parsing is driven directly
 * through the screen's private parseUserData, and a manager login checks the reduced screen.
 */
package com.dalrira.e1196;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.e1196.UI.Activity.FunctionSelectActivity;
import com.dalrira.e1196.UI.Activity.LoginActivity;
import com.dalrira.e1196.UI.Activity.UsersActivity;
import com.ralvifen.xview.XMumProgress.XMumProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import standin.StandInLock;

/** The users screen, its list, add user and the swipe menu. */
@RunWith(RobolectricTestRunner.class)
public class UsersScreenTest {
    /**
     * The same address names the lock when it is built and when login picks it.
     */
    private static final String MAC = "00:11:22:33:44:01";
    private EAccessHost m_host;
    private StandInLock m_lock;
    private LoginActivity m_login;
    private UsersActivity m_users;
    private ListView m_list;

    @Before
    public void setUp() throws Exception {
        m_host = new EAccessHost();
        // 1234 is the pincode openAsMaster logs in with. Cy, at index 1, is disabled before start,
        // so the list opens with one gray row.
        m_lock = new StandInLock(m_host.m_app, MAC, "Front", "master", "1234", -55);
        m_lock.addUser("Bob", "5678");
        m_lock.addUser("Cy", "1357");
        m_lock.getUsers().get(1).enabled = false;
        m_lock.start();
        m_login = m_host.openLoginList();
        m_host.m_service.setNewUserProfile("Ann", "0000");
    }

    @After
    public void tearDown() {
        // Closes the lock through the host after each test.
        m_host.close(m_lock);
    }

    /** Logs in as master and opens Users from the master menu, as a user does. */
    private void openAsMaster() throws Exception {
        // The master pincode must lead to the function menu.
        FunctionSelectActivity menu = m_host.login(m_login, MAC, "1234");
        assertNotNull(menu);
        m_host.idle(200);
        ((ListView) menu.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        m_users = (UsersActivity) m_host.launchStarted();
        m_list = (ListView) m_users.findViewById(R.id.user_list);
        // Waits up to 8 seconds for both of the lock's users to be listed.
        assertTrue(m_host.waitFor(() -> rows() == 2, 8000));
    }

    private int rows() {
        // Returns -1 before an adapter is set, so a wait for 0 rows cannot pass before the list
        // has loaded. Otherwise it counts the row views shown.
        return m_list.getAdapter() == null ? -1 : m_list.getChildCount();
    }

    private TextView cell(int row, int id) {
        return (TextView) m_list.getChildAt(row).findViewById(id);
    }

    /**
     * The pincode cell shows " / " before the pincode. Both cells take the given color, which in
     * these tests is black for enabled and gray for disabled.
     */
    private void assertRow(int row, String name, String pincode, int color) {
        assertEquals(name, cell(row, R.id.user_name_text).getText().toString());
        assertEquals(pincode, cell(row, R.id.user_pincode_text).getText().toString());
        int c = m_users.getResources().getColor(color);
        assertEquals(c, cell(row, R.id.user_name_text).getCurrentTextColor());
        assertEquals(c, cell(row, R.id.user_pincode_text).getCurrentTextColor());
    }

    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Drags a row from near the right edge to the left edge, as a finger does. */
    private View swipeLeft(int row) {
        View v = m_list.getChildAt(row);
        // Touches at the row's vertical middle, starting 10 px in from the list's right edge.
        float y = v.getTop() + v.getHeight() / 2f;
        float x = m_list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        // Sends a down, a 60 px move to begin the drag, a move to 10 px from the left edge, then
        // an up, each 30 ms apart.
        m_list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        m_list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x - 60, y, 0));
        m_list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 10, y, 0));
        m_list.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 10, y, 0));
        m_host.idle(100);
        return v;
    }

    private ArrayList<View> withText(View row, String text) {
        ArrayList<View> found = new ArrayList<>();
        row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** Swipes the row open, checks its menu is fully shown and taps one of its items. */
    private void swipeAndTap(int row, int title) {
        View v = swipeLeft(row);
        // The menu is the parent of the Delete label. An open row is scrolled by exactly the
        // menu's width and shows Enable, Disable and Delete once each; after the tap the row must
        // close back to scroll 0.
        View menu = (View) withText(v, m_users.getString(R.string.users_delete)).get(0).getParent();
        assertTrue(v.getScrollX() > 0);
        assertEquals(menu.getWidth(), v.getScrollX());
        for (int t : new int[]{R.string.users_enable, R.string.users_disable, R.string.users_delete})
            assertEquals(1, withText(menu, m_users.getString(t)).size());
        withText(menu, m_users.getString(title)).get(0).performClick();
        assertEquals(0, v.getScrollX());
    }

    private AlertDialog addUser(String name, String pincode) {
        m_users.findViewById(R.id.users_add_btn).performClick();
        m_host.idle(100);
        // The newest alert is the add dialog just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.add_name_edit)).setText(name);
        ((EditText) dialog.findViewById(R.id.add_password_edit)).setText(pincode);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        m_host.idle(200);
        return dialog;
    }

    /**
     * Looks in the lock itself and returns null once the user is deleted.
     */
    private StandInLock.User lockUser(String name) {
        for (StandInLock.User u : m_lock.getUsers())
            if (u.name.equals(name))
                return u;
        return null;
    }

    @Test
    public void masterListsAddsAndChangesUsersThroughTheSwipeMenu() throws Exception {
        openAsMaster();
        assertEquals(View.VISIBLE, m_users.findViewById(R.id.users_add_btn).getVisibility());
        assertRow(0, "Bob", " / 5678", R.color.black);
        assertRow(1, "Cy", " / 1357", R.color.gray);

        // 5678 is Bob's pincode, so the lock refuses Dan and its user count stays 2.
        addUser("Dan", "5678");
        assertTrue(m_host.waitFor(() -> latestMessage().equals(
                m_users.getString(R.string.users_error_pincode_used)), 8000));
        assertEquals(2, m_lock.getUsers().size());

        // With an unused pincode, Dan reaches the lock and shows as a third, enabled row.
        addUser("Dan", "2468");
        assertTrue(m_host.waitFor(() -> rows() == 3, 8000));
        assertEquals("2468", lockUser("Dan").pincode);
        assertRow(2, "Dan", " / 2468", R.color.black);

        // Disabling Bob at row 0 clears his flag in the lock and turns his row gray; enabling Cy
        // at row 1 does the reverse.
        swipeAndTap(0, R.string.users_disable);
        assertTrue(m_host.waitFor(() -> !lockUser("Bob").enabled, 8000));
        assertTrue(m_host.waitFor(() -> cell(0, R.id.user_name_text).getCurrentTextColor()
                == m_users.getResources().getColor(R.color.gray), 4000));

        swipeAndTap(1, R.string.users_enable);
        assertTrue(m_host.waitFor(() -> lockUser("Cy").enabled, 8000));
        assertTrue(m_host.waitFor(() -> cell(1, R.id.user_name_text).getCurrentTextColor()
                == m_users.getResources().getColor(R.color.black), 4000));

        // Deleting Dan removes him from both the lock and the list, and Cy's row stays black.
        swipeAndTap(2, R.string.users_delete);
        assertTrue(m_host.waitFor(() -> lockUser("Dan") == null && rows() == 2, 8000));
        assertRow(1, "Cy", " / 1357", R.color.black);
    }

    @Test
    public void addChecksNameAndPincodeBeforeAskingTheLock() throws Exception {
        openAsMaster();
        // Each case must show its message.
        String[][] cases = {
                {"", "2468", m_users.getString(R.string.users_error_name_empty)},
                // the name is trimmed first, so blanks alone are no name
                {"   ", "2468", m_users.getString(R.string.users_error_name_empty)},
                {"Eve", "", m_users.getString(R.string.users_error_pincode_empty)},
        };
        for (String[] c : cases) {
            addUser(c[0], c[1]);
            assertEquals(c[2], latestMessage());
        }
        // the name field takes 16 bytes and refuses a 17th
        m_users.findViewById(R.id.users_add_btn).performClick();
        m_host.idle(100);
        EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_name_edit);
        // 16 ASCII characters are 16 bytes. The 17-byte text is refused, and the field keeps its
        // previous value.
        name.setText("Sixteen bytes ok");
        name.setText("Sixteen bytes ok!");
        assertEquals("Sixteen bytes ok", name.getText().toString());
        m_host.idle(500);
        // After the pause the lock and the list still hold two users, so none of the rejected adds
        // reached the lock.
        assertEquals(2, m_lock.getUsers().size());
        assertEquals(2, rows());
    }

    @Test
    public void recordsGiveFlagsPincodeAndNameAndOnlyWholeRecordsCount() throws Exception {
        openAsMaster();
        // Four records back to back, the last cut to 24 bytes: the 99 bytes hold 3 whole 25-byte
        // records, and the leftover is ignored.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(record(0xc0, "", "Phone"), 0, 25);                    // enabled, enrolled phone
        data.write(record(0x3f, "12345678", "ABCDEFGHIJKLMNOP"), 0, 25); // other bits: disabled
        data.write(record(0x80, "42", "Al"), 0, 25);                    // zero-padded fields
        data.write(record(0x80, "99", "Partial"), 0, 24);              // short of a record
        parse(data.toByteArray());
        assertTrue(m_host.waitFor(() -> rows() == 3, 4000));
        // An empty pincode shows as empty text, without " / ". Flags 0xc0 and 0x80 show black and
        // 0x3f gray. The zero bytes after "42" and "Al" do not appear.
        assertRow(0, "Phone", "", R.color.black);
        assertRow(1, "ABCDEFGHIJKLMNOP", " / 12345678", R.color.gray);
        assertRow(2, "Al", " / 42", R.color.black);

        // With no data the list is empty but has an adapter, so rows() is 0 rather than -1.
        parse(new byte[0]);
        assertTrue(m_host.waitFor(() -> rows() == 0 && m_list.getAdapter().getCount() == 0, 4000));
    }

    @Test
    public void aManagerGetsNoAddButtonNorSwipeMenu() throws Exception {
        // Bob's pincode logs in at level 2.
        assertNotNull(m_host.login(m_login, MAC, "5678"));
        assertEquals(2, m_host.m_service.getLoginInfo().getLoginLevel());
        // the manager menu has no Users item: the screen is opened as the master menu would
        m_users = m_host.launch(UsersActivity.class,
                new Intent(m_host.m_app, UsersActivity.class).putExtra("PERMISSION", 2));
        m_list = (ListView) m_users.findViewById(R.id.user_list);
        assertEquals(View.INVISIBLE, m_users.findViewById(R.id.users_add_btn).getVisibility());
        // the lock does not list its users to a manager, and the waiting dialog closes
        assertTrue(m_host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof XMumProgressDialog && d.isShowing());

        // One record is handed over directly, since the lock lists no users here.
        parse(record(0x80, "5678", "Bob"));
        assertTrue(m_host.waitFor(() -> rows() == 1, 4000));
        View row = swipeLeft(0);
        // The swipe leaves the row unscrolled and offers no Delete item, and the lock keeps both
        // users.
        assertEquals(0, row.getScrollX());
        assertTrue(withText(row, m_users.getString(R.string.users_delete)).isEmpty());
        assertEquals(2, m_lock.getUsers().size());
    }

    /** Hands records to the screen as the list reply (B0) does. */
    private void parse(byte[] data) throws Exception {
        // parseUserData is private, so it is reached by reflection and runs synchronously on the
        // test thread with the raw bytes.
        Method m = UsersActivity.class.getDeclaredMethod("parseUserData", byte[].class);
        m.setAccessible(true);
        m.invoke(m_users, (Object) data);
    }

    private static byte[] record(int flags, String pincode, String name) {
        // A 25-byte record: flags in byte 0, the pincode's UTF-8 in bytes 1 to 8, the name's in
        // bytes 9 to 24, and the rest left zero. For example, "42" fills bytes 1 and 2 and leaves
        // bytes 3 to 8 zero.
        byte[] r = new byte[25];
        r[0] = (byte) flags;
        byte[] p = pincode.getBytes(StandardCharsets.UTF_8);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(p, 0, r, 1, p.length);
        System.arraycopy(n, 0, r, 9, n.length);
        return r;
    }
}
