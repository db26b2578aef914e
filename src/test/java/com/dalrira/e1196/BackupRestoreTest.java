/*
 * Runs backup and restore of a lock's user list end to end under Robolectric, against a
 * StandInLock and the app service reached through EAccessHost. Most tests log in as master, tap
 * the Backup or Restore entry of the function menu, and check the file, toasts, dialogs and the
 * lock's users. records() builds the expected file bytes, 25 a user, so a backup can be compared
 * byte for byte and a restore checked by rebuilding records from the lock. restoreStatus() drives
 * a restore through the service directly and collects its reports.
 */
package com.dalrira.e1196;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrira.e1196.Service.RestoreReport;
import com.dalrira.e1196.UI.Activity.FunctionSelectActivity;
import com.dalrira.e1196.UI.Activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInLock;

/** Back up the lock's user list to a file and restore it to the lock. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private static final String MAC = "00:11:22:33:44:01";
    /**
     * Positions of the Backup and Restore entries in the function menu list.
     */
    private static final int BACKUP = 3, RESTORE = 4;
    private EAccessHost m_host;
    private StandInLock m_lock;
    private LoginActivity m_login;
    private File m_file;

    @Before
    public void setUp() throws Exception {
        m_host = new EAccessHost();
        // The master user of this lock has PIN "1234", which masterMenu() logs in with.
        m_lock = new StandInLock(m_host.m_app, MAC, "Front", "master", "1234", -55);
        m_lock.start();
        m_login = m_host.openLoginList();
        m_host.m_service.setNewUserProfile("Ann", "0000");
        // The tests read or write this file directly to check or prepare a backup.
        m_file = new File(m_host.m_service.getBackupDir(), "user_list");
    }

    @After
    public void tearDown() {
        m_host.close(m_lock);
    }

    private ListView masterMenu() throws Exception {
        FunctionSelectActivity menu = m_host.login(m_login, MAC, "1234");
        m_host.idle(200);
        return (ListView) menu.findViewById(android.R.id.list);
    }

    private static void tap(ListView list, int position) {
        // No view is passed; the id given equals the position.
        list.performItemClick(null, position, position);
    }

    /** Taps Backup and waits for its toast or its error dialog. */
    private void backup(ListView list) {
        // Resetting first makes the checked toast or dialog belong to this tap only.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        tap(list, BACKUP);
        assertTrue(m_host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
    }

    /** Taps Restore and returns the progress dialog it shows. */
    private DialogFragment restore(ListView list) {
        FragmentManager fragments = ((FunctionSelectActivity) list.getContext()).getSupportFragmentManager();
        tap(list, RESTORE);
        fragments.executePendingTransactions(); // the dialog's show, the first task on the looper
        return (DialogFragment) fragments.findFragmentByTag("RestoreProgressDialog");
    }

    private static byte[] records(List<StandInLock.User> users) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (StandInLock.User u : users) {
            // Byte 0 holds 0x80 when enabled, bytes 1-8 the PIN and 9-24 the name, zero padded;
            // for "Bob" with "5678" that is 0x80, "5678", four zeros, "Bob", thirteen zeros. A
            // longer PIN or name makes arraycopy throw.
            byte[] r = new byte[25];
            r[0] = (byte) (u.enabled ? 0x80 : 0);
            byte[] pin = u.pincode.getBytes(StandardCharsets.UTF_8);
            byte[] name = u.name.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(pin, 0, r, 1, pin.length);
            System.arraycopy(name, 0, r, 9, name.length);
            out.write(r, 0, 25);
        }
        return out.toByteArray();
    }

    private void writeBackup(int users) throws IOException {
        for (int i = 0; i < users; i++)
            m_lock.addUser("U" + i, String.valueOf(1000 + i));
        try (FileOutputStream out = new FileOutputStream(m_file)) {
            out.write(records(m_lock.getUsers()));
        }
    }

    @Test
    public void backupThenRestoreGivesTheLockItsUserListBack() throws Exception {
        m_lock.addUser("Bob", "5678");
        m_lock.addUser("Cat", "1111");
        m_lock.addUser("Dan", "2222");
        // Disabling Cat checks that the flag byte survives the round trip.
        m_lock.getUsers().get(1).enabled = false;
        ListView list = masterMenu();
        backup(list);
        assertEquals(list.getContext().getString(R.string.function_select_backup_succeed),
                ShadowToast.getTextOfLatestToast());
        byte[] saved = records(m_lock.getUsers());
        assertArrayEquals(saved, Files.readAllBytes(m_file.toPath()));

        // Eve exists only after the backup, so the final comparison shows the restore replaces the
        // list instead of adding to it.
        m_lock.addUser("Eve", "9999");
        DialogFragment dialog = restore(list);
        ProgressBar bar = (ProgressBar) dialog.getDialog().findViewById(R.id.restore_progress);
        TextView percent = (TextView) dialog.getDialog().findViewById(R.id.restore_percent_text);
        // The dialog leaving marks the end of the restore, after which the bar must read 100.
        assertTrue(m_host.waitFor(() -> !dialog.isAdded(), 8000));
        assertEquals(100, bar.getProgress());
        assertEquals("100%", percent.getText().toString());
        assertArrayEquals(saved, records(m_lock.getUsers()));
    }

    @Test
    public void eachBackupHoldsJustTheChunksBeforeItsEndFrame() throws Exception {
        ListView list = masterMenu();
        // an empty list comes as the end frame alone
        backup(list);
        // A lock with no users gives 0 bytes, one user 25, and the third backup matches exactly,
        // so each backup overwrites the file.
        assertEquals(0, m_file.length());
        m_lock.addUser("Bob", "5678");
        backup(list);
        assertEquals(25, m_file.length());
        m_lock.addUser("Cat", "1111");
        backup(list);
        assertArrayEquals(records(m_lock.getUsers()), Files.readAllBytes(m_file.toPath()));
        assertEquals(list.getContext().getString(R.string.function_select_backup_succeed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAFileRestoreDoesNothingAndAnUnsavedBackupShowsTheError() throws Exception {
        ListView list = masterMenu();
        // Without a file, Restore shows no progress dialog.
        assertNull(restore(list));
        // a folder in the file's place cannot be written
        assertTrue(new File(m_file, "x").mkdirs());
        backup(list);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(list.getContext().getString(R.string.response_nak_error_default),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cancelStopsARestore() throws Exception {
        // A hundred users make the restore long enough to cancel midway.
        writeBackup(100);
        ListView list = masterMenu();
        DialogFragment dialog = restore(list);
        TextView percent = (TextView) dialog.getDialog().findViewById(R.id.restore_percent_text);
        // Waiting until the text leaves "0%" ensures some records were sent before the cancel.
        assertTrue(m_host.waitFor(() -> !percent.getText().toString().equals("0%"), 8000));
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        m_host.idle(2500);
        assertFalse(dialog.isAdded());
        // The user count and shown percent are read and then checked unchanged a second later, so
        // no records are sent or shown after the cancel, and fewer than 100 users means it stopped
        // early.
        int users = m_lock.getUsers().size();
        String shown = percent.getText().toString();
        m_host.idle(1000);
        assertTrue(users < 100);
        assertEquals(users, m_lock.getUsers().size());
        assertEquals(shown, percent.getText().toString());
    }

    @Test
    public void aRefusedPieceOrAnUnreadableFileEndsTheRestoreWithItsError() throws Exception {
        writeBackup(2);
        m_lock.addUser("Bob", "5678");
        // a manager may not restore: the lock refuses the first piece
        assertNotNull(m_host.login(m_login, MAC, "5678"));
        // A single report, the finish with ERROR_NOT_ALLOWED, shows no progress was made.
        assertEquals(List.of(StandInLock.ERROR_NOT_ALLOWED), restoreStatus(m_file));
        File folder = new File(m_file.getParentFile(), "folder");
        assertTrue(folder.mkdir());
        // A folder can't be read as a file; the restore ends with this status and no progress
        // reports.
        assertEquals(List.of(231), restoreStatus(folder));
        // Only U0, U1 and Bob remain, so neither failed restore changed the lock.
        assertEquals(3, m_lock.getUsers().size());
    }

    /** The reports of a restore through the service: -1 for each progress, then the end status. */
    private List<Integer> restoreStatus(File file) {
        List<Integer> reports = new CopyOnWriteArrayList<>();
        assertTrue(m_host.m_service.startRestore(file.getPath(), (o, r) -> reports.add(
                ((RestoreReport) r).type == RestoreReport.TYPE_FINISHED ? ((RestoreReport) r).status & 0xff : -1)));
        assertTrue(m_host.waitFor(() -> !reports.isEmpty(), 8000));
        // After the first report, the idle collects any later ones, so a one-element list proves
        // nothing followed.
        m_host.idle(500);
        return reports;
    }
}
