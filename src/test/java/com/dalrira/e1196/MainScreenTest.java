package com.dalrira.e1196;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.dalrira.e1196.UI.Activity.LoginActivity;
import com.dalrira.e1196.UI.Activity.MainActivity;
import com.sevenheaven.iosswitch.ShSwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import standin.StandInLock;

/** The main screen with two stand-in locks, Front near and Back far. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private EAccessHost m_host;
    private StandInLock m_front;
    private StandInLock m_back;
    private MainActivity m_main;

    @Before
    public void setUp() {
        m_host = new EAccessHost();
        // Front is given -55 and Back -75, and the tests expect Front to be the near lock.
        m_front = new StandInLock(m_host.m_app, "00:11:22:33:44:01", "Front", "master", "1234", -55);
        m_back = new StandInLock(m_host.m_app, "00:11:22:33:44:02", "Back", "master", "1234", -75);
        // An open duration of 1 lets the door close again soon, which the tap test waits for.
        m_front.setOpenDuration(1);
        m_front.addUser("Ann", "5678");
        m_front.start();
        m_back.start();
        m_main = m_host.launch(MainActivity.class);
        assertTrue(m_host.waitFor(() -> title().getText().toString().equals("Front") && lockButton().isEnabled(), 8000));
    }

    @After
    public void tearDown() {
        m_host.close(m_front, m_back);
    }

    private TextView title() {
        return (TextView) m_main.getActionBar().getCustomView().findViewById(R.id.main_title_text);
    }

    private View lockButton() {
        return m_main.findViewById(R.id.main_lock_btn);
    }

    /**
     * Dispatches a raw event at (1,1) so the button's own touch handling sees the down and the up,
     * as a press-and-hold needs.
     */
    private void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void findsTheNearestLockAndListsThemAll() throws Exception {
        m_main.findViewById(R.id.main_setting_btn).performClick();
        // The settings button starts the login list, which shows both locks.
        LoginActivity login = (LoginActivity) m_host.launchStarted();
        ListAdapter list = login.m_fragXDevices.getListAdapter();
        assertEquals(2, list.getCount());
        // the refresh button reloads the list from the service after its waiting dialog
        login.getActionBar().getCustomView().findViewById(R.id.login_setting_btn).performClick();
        assertTrue(login.m_dialogWaiting.isShowing());
        // 2200 ms of idle is enough for the waiting dialog to close again.
        m_host.idle(2200);
        assertFalse(login.m_dialogWaiting.isShowing());
        list = login.m_fragXDevices.getListAdapter();
        // The first row's distance must match its lock, whichever it is: under 1 m for Front, over
        // 3 m for Back.
        View row = list.getView(0, null, null);
        String name = ((TextView) row.findViewById(R.id.xdevice_name_text)).getText().toString();
        double distance = Double.parseDouble(
                ((TextView) row.findViewById(R.id.xdevice_distance_text)).getText().toString());
        assertTrue(name.equals("Front") ? distance < 1 : distance > 3);
    }

    @Test
    public void aTapOpensTheDoorAndTheIconFollowsIt() {
        // Ann's right password lets a tap open Front; the icon is selected while the door is open
        // and clears when the door closes after its short duration.
        m_host.m_service.setNewUserProfile("Ann", "5678");
        touch(lockButton(), MotionEvent.ACTION_DOWN);
        touch(lockButton(), MotionEvent.ACTION_UP);
        assertTrue(m_host.waitFor(() -> lockButton().isSelected(), 8000));
        assertEquals(1, m_front.getDoorStatus());
        assertTrue(m_host.waitFor(() -> !lockButton().isSelected(), 4000));
    }

    @Test
    public void aWrongPasswordShowsTheError() {
        // With the wrong password, the lock answers E1, which is shown as a dialog, and the door
        // stays shut.
        m_host.m_service.setNewUserProfile("Ann", "0000");
        touch(lockButton(), MotionEvent.ACTION_DOWN);
        touch(lockButton(), MotionEvent.ACTION_UP);
        assertTrue(m_host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        assertEquals(m_main.getString(R.string.response_nak_error_e1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, m_front.getDoorStatus());
    }

    @Test
    public void holdingTheLockThreeSecondsDoesTheLongOpenOnlyWithTheSwitchOn() {
        // The phone is enrolled in Front by its UUID, and no profile is set in this test.
        m_front.enrol(m_host.m_service.getAppUUID(), "phone");
        ShSwitchView sw = (ShSwitchView) m_main.findViewById(R.id.switch_view);
        // With the switch off, a 3.5 s hold and release leaves the door shut.
        sw.setOn(false);
        touch(lockButton(), MotionEvent.ACTION_DOWN);
        m_host.idle(3500);
        touch(lockButton(), MotionEvent.ACTION_UP);
        m_host.idle(1500);
        assertEquals(0, m_front.getDoorStatus());

        sw.setOn(true);
        touch(lockButton(), MotionEvent.ACTION_DOWN);
        // With the switch on, the door must open during the hold, before the release.
        m_host.idle(3200);
        assertTrue(m_host.waitFor(() -> m_front.getDoorStatus() == 1, 6000));
        touch(lockButton(), MotionEvent.ACTION_UP);
        assertTrue(m_host.waitFor(() -> lockButton().isSelected(), 4000));
    }

    @Test
    public void theTitleDropDownPicksALockByHandOrAuto() throws Exception {
        title().performClick();
        // The drop-down is private, so it is read by reflection.
        Field f = MainActivity.class.getDeclaredField("m_popDropDown");
        f.setAccessible(true);
        ListPopupWindow pop = (ListPopupWindow) f.get(m_main);
        assertTrue(pop.isShowing());
        // Back is at row 1 or 2, depending on the order of the two locks; row 0 returns to the
        // automatic choice, which finds Front again.
        int back = pop.getListView().getAdapter().getItem(1).equals("Back") ? 1 : 2;
        pop.performItemClick(back);
        m_host.idle(3000);
        assertEquals("Back", title().getText().toString());

        title().performClick();
        pop.performItemClick(0);
        assertTrue(m_host.waitFor(() -> title().getText().toString().equals("Front"), 4000));
    }

    @Test
    public void inTheBackgroundTheAutoButtonOpensALockInRange() {
        // After the auto button is clicked, the screen is paused and stopped, and the app must
        // open the enrolled Front from the background within 10 s.
        m_front.enrol(m_host.m_service.getAppUUID(), "phone");
        m_main.findViewById(R.id.main_auto_btn).performClick();
        m_host.m_controller.pause().stop();
        assertTrue(m_host.waitFor(() -> m_front.getDoorStatus() == 1, 10000));
        assertTrue(m_host.m_app.m_bInBackground);
    }

    @Test
    public void theSwitchKeepsItsStateAndBackTwiceLeaves() {
        // The switch starts on, and one click turns it off; the new screen built after destroy
        // must still show it off.
        ShSwitchView sw = (ShSwitchView) m_main.findViewById(R.id.switch_view);
        assertTrue(sw.isOn());
        sw.performClick();
        m_host.m_controller.pause().stop().destroy();
        MainActivity again = m_host.launch(MainActivity.class);
        assertFalse(((ShSwitchView) again.findViewById(R.id.switch_view)).isOn());

        // The first back press does not finish the screen, and the second one does.
        again.onBackPressed();
        assertFalse(again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
