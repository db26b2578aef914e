package com.dalrira.e1196;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrira.e1196.UI.Activity.EAccessSettingsActivity;
import com.dalrira.e1196.UI.Activity.FunctionSelectActivity;
import com.dalrira.e1196.UI.Activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInLock;

/** The lock settings screen, with the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {
    private static final String MAC = "00:11:22:33:44:01";
    private EAccessHost m_host;
    private StandInLock m_lock;
    private LoginActivity m_login;

    @Before
    public void setUp() throws Exception {
        m_host = new EAccessHost();
        m_lock = new StandInLock(m_host.m_app, MAC, "Front", "master", "1234", -55);
        m_lock.addUser("Bob", "5678");
        m_lock.addUser("Cy", "4321");
        m_lock.setOpenDuration(9);
        m_lock.start();
        m_login = m_host.openLoginList();
        // A profile name is set because logging in is refused without one.
        m_host.m_service.setNewUserProfile("Ann", "0000");
    }

    @After
    public void tearDown() {
        m_host.close(m_lock);
    }

    /** Taps Settings (item 2) in the master menu and opens the screen it starts. */
    private EAccessSettingsActivity openSettings(FunctionSelectActivity menu) throws Exception {
        // The idle lets the menu's list fill before the row is tapped.
        m_host.idle(200);
        ListView list = (ListView) menu.findViewById(android.R.id.list);
        list.performItemClick(null, 2, 2);
        // launchStarted builds the activity the tap started, which is the settings screen here.
        return (EAccessSettingsActivity) m_host.launchStarted();
    }

    private static String text(EAccessSettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /**
     * True only when both read-back texts match, so waitFor can poll it until the lock's values
     * arrive.
     */
    private boolean shows(EAccessSettingsActivity s, String duration, String fault) {
        return duration.equals(text(s, R.id.esettings_open_duration_text))
                && fault.equals(text(s, R.id.esettings_fault_number_text));
    }

    /**
     * Returns the newest alert dialog, which may be an older one if the tap opened none.
     */
    private AlertDialog tap(EAccessSettingsActivity s, int button) {
        s.findViewById(button).performClick();
        m_host.idle(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens a seek dialog, checks the value it starts from, moves the bar and taps Set. */
    private void seek(EAccessSettingsActivity s, int button, String tag, String start, int value) {
        s.findViewById(button).performClick();
        m_host.idle(200);
        // The seek dialogs belong to DialogFragments, so they are reached by their fragment tag.
        AlertDialog dialog = (AlertDialog) ((DialogFragment)
                s.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // The dialog's text shows the starting value, with a unit for the duration ("9 s") but not
        // for the fault count ("3").
        assertEquals(start, ((TextView) dialog.findViewById(R.id.num_set_text)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.num_set_seek)).setProgress(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Also true for an empty user list, since the loop then has nothing to check.
     */
    private boolean allEnabled(boolean enabled) {
        for (StandInLock.User u : m_lock.getUsers())
            if (u.enabled != enabled)
                return false;
        return true;
    }

    @Test
    public void masterChangesTheLockFromTheSettingsScreen() throws Exception {
        FunctionSelectActivity menu = m_host.login(m_login, MAC, "1234");
        EAccessSettingsActivity s = openSettings(menu);
        // Before any change, the screen reads 9 and a fault count of 3 from the lock, and shows
        // 1.0 as the distance.
        assertTrue(m_host.waitFor(() -> shows(s, "9", "3"), 4000));
        assertEquals("Front", text(s, R.id.esettings_name_text));
        assertEquals("1.0", text(s, R.id.esettings_distance_text));

        // An eight-character name fits the field; the next test shows that a ninth character is
        // refused.
        AlertDialog name = tap(s, R.id.esettings_name_btn);
        ((EditText) name.findViewById(R.id.name_set_edit)).setText("Garage01");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(m_host.waitFor(() -> "Garage01".equals(m_lock.getName())
                && "Garage01".equals(text(s, R.id.esettings_name_text)), 8000));

        // Duration 200 and fault count 130 are both above 127, so they read back right only as
        // unsigned bytes.
        seek(s, R.id.esettings_duration_btn, "DurationSet", "9 s", 200);
        assertTrue(m_host.waitFor(() -> m_lock.getOpenDuration() == 200
                && "200".equals(text(s, R.id.esettings_open_duration_text)), 8000));
        seek(s, R.id.esettings_fault_btn, "FaultSet", "3", 130);
        assertTrue(m_host.waitFor(() -> m_lock.getFaultNumber() == 130 && shows(s, "200", "130"), 8000));

        // 750 cm needs both bytes of the command
        AlertDialog distance = tap(s, R.id.esettings_distance_btn);
        EditText metres = (EditText) distance.findViewById(R.id.float_set_edit);
        assertEquals("1.0", metres.getText().toString());
        metres.setText("7.5");
        distance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The metres are sent as centimetres, so 7.5 becomes 750.
        assertTrue(m_host.waitFor(() -> m_lock.getMinDistance() == 750
                && "7.5".equals(text(s, R.id.esettings_distance_text)), 8000));

        tap(s, R.id.esettings_disable_all_btn);
        assertTrue(m_host.waitFor(() -> allEnabled(false), 8000));
        tap(s, R.id.esettings_enable_all_btn);
        assertTrue(m_host.waitFor(() -> allEnabled(true), 8000));
        // Deleting all asks first, and both users remain until the positive button is pressed.
        AlertDialog confirm = tap(s, R.id.esettings_delete_all_btn);
        assertEquals(2, m_lock.getUsers().size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(m_host.waitFor(() -> m_lock.getUsers().isEmpty(), 8000));

        // opened again, the screen reads back what the lock keeps; bytes above 127 read unsigned
        m_host.m_controller.pause().stop().destroy();
        EAccessSettingsActivity again = openSettings(menu);
        assertTrue(m_host.waitFor(() -> shows(again, "200", "130"), 4000));
        assertEquals("Garage01", text(again, R.id.esettings_name_text));
    }

    @Test
    public void aRefusedReadBackShowsTheDefaultsAndTheError() throws Exception {
        // the manager menu has no Settings: opened anyway, the lock refuses the read (E3)
        assertNotNull(m_host.login(m_login, MAC, "5678"));
        EAccessSettingsActivity s = m_host.launch(EAccessSettingsActivity.class);
        // Bob's password 5678 gives the manager level; when the read is refused, the screen falls
        // back to 5 and 3.
        assertTrue(m_host.waitFor(() -> shows(s, "5", "3"), 4000));
        assertTrue(m_host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && s.getString(R.string.response_nak_error_e3).equals(shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 4000));
        // The refused read leaves the lock's own duration at 9.
        assertEquals(9, m_lock.getOpenDuration());
    }

    @Test
    public void theNameAndDistanceFieldsKeepToTheirLimits() throws Exception {
        // Checks the field filters, and what a clamped or empty value sends.
        EAccessSettingsActivity s = openSettings(m_host.login(m_login, MAC, "1234"));
        assertTrue(m_host.waitFor(() -> shows(s, "9", "3"), 4000));

        // a ninth byte is not taken: the field keeps what it had
        AlertDialog name = tap(s, R.id.esettings_name_btn);
        EditText edit = (EditText) name.findViewById(R.id.name_set_edit);
        assertEquals("Front", edit.getText().toString());
        edit.setText("NineBytes");
        // setText with nine characters leaves the field at Front.
        assertEquals("Front", edit.getText().toString());
        // Cancel sends nothing, which is why the lock still has the name Front below.
        name.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // over 10 m becomes 10 m, and that is what the lock gets
        AlertDialog distance = tap(s, R.id.esettings_distance_btn);
        EditText metres = (EditText) distance.findViewById(R.id.float_set_edit);
        // Typing 12 is clamped to 10.0 in the field itself, and 10 m is sent as 1000 cm.
        metres.setText("12");
        assertEquals("10.0", metres.getText().toString());
        distance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(m_host.waitFor(() -> m_lock.getMinDistance() == 1000
                && "10.0".equals(text(s, R.id.esettings_distance_text)), 8000));
        assertEquals("Front", m_lock.getName());

        // an emptied field, or one still holding a lone ".", sends nothing
        for (String typed : new String[] {"", "."}) {
            distance = tap(s, R.id.esettings_distance_btn);
            ((EditText) distance.findViewById(R.id.float_set_edit)).setText(typed);
            distance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The idle gives any command that was sent time to arrive before the lock is checked.
            m_host.idle(500);
        }
        assertEquals(1000, m_lock.getMinDistance());
    }
}
