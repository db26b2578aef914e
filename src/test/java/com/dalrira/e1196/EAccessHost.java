package com.dalrira.e1196;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.dalrira.e1196.Service.EService;
import com.dalrira.e1196.UI.Activity.FunctionSelectActivity;
import com.dalrira.e1196.UI.Activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays for the app:
 * grants the permissions a user would, creates the real EService and hands its binder to
 * Robolectric's bind-service hook, launches the activities the app starts, and keeps the
 * paused main looper running while real time passes.
 */
public class EAccessHost {
    public final EAccessApplication m_app;
    public final EService m_service;
    /** The controller of the activity launched last, to pause, stop or destroy it. */
    public ActivityController<? extends Activity> m_controller;

    public EAccessHost() {
        m_app = (EAccessApplication) RuntimeEnvironment.getApplication();
        shadowOf(m_app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        m_service = Robolectric.setupService(EService.class);
        shadowOf(m_app).setComponentNameAndServiceForBindService(
                new ComponentName(m_app, EService.class), m_service.onBind(null));
    }

    public <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(m_app, activityClass));
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        m_controller = controller;
        T activity = controller.setup().get();
        idle(100);
        return activity;
    }

    /** Launches the activity that the app asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    public Activity launchStarted() throws ClassNotFoundException {
        Intent intent = shadowOf(m_app).getNextStartedActivity();
        if (intent == null)
            return null;
        Class<? extends Activity> cls = (Class<? extends Activity>)
                Class.forName(intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    /** Lets real time and the main looper's clock pass together. */
    public void idle(long millis) {
        long step = 20;
        for (long done = 0; done < millis; done += step) {
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    /** Opens the login list as a user does, from MainActivity's settings button. */
    public LoginActivity openLoginList() throws ClassNotFoundException {
        launch(com.dalrira.e1196.UI.Activity.MainActivity.class)
                .findViewById(R.id.main_setting_btn).performClick();
        return (LoginActivity) launchStarted();
    }

    /**
     * Logs in as a user does: taps the lock in LoginActivity's list, types the password in the
     * login dialog and confirms; returns the function menu the app starts, or null.
     */
    public FunctionSelectActivity login(LoginActivity login, String mac, String password)
            throws ClassNotFoundException {
        waitFor(() -> login.m_fragXDevices != null, 4000);
        for (int tries = 0; tries < 4 && position(login, mac) < 0; tries++) {
            // the refresh button reloads the list once the scan has found the lock
            login.getActionBar().getCustomView().findViewById(R.id.login_setting_btn).performClick();
            idle(2300);
        }
        int position = position(login, mac);
        login.m_fragXDevices.getListView().performItemClick(null, position, position);
        idle(200);
        DialogFragment dialog = (DialogFragment)
                login.getSupportFragmentManager().findFragmentByTag("login");
        if (dialog == null)
            return null;
        ((EditText) dialog.getDialog().findViewById(R.id.login_passowrd_edit)).setText(password);
        dialog.getDialog().findViewById(R.id.login_confirm_btn).performClick();
        Intent[] menu = new Intent[1];
        waitFor(() -> {
            // a refused login also starts the login list again: look for the menu only
            for (Intent i; (i = shadowOf(m_app).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(FunctionSelectActivity.class.getName()))
                    menu[0] = i;
            return menu[0] != null;
        }, 8000);
        return menu[0] == null ? null : launch(FunctionSelectActivity.class, menu[0]);
    }

    private static int position(LoginActivity login, String mac) {
        ListAdapter list = login.m_adapterXDevices;
        for (int i = 0; i < list.getCount(); i++)
            if (((XDevice) list.getItem(i)).getDeviceAddress().equals(mac))
                return i;
        return -1;
    }

    /** Ends a test's run: the locks drop their links and stop, and the service is destroyed. */
    public void close(standin.StandInLock... locks) {
        for (standin.StandInLock lock : locks)
            lock.dropLink();
        idle(500);
        for (standin.StandInLock lock : locks)
            lock.stop();
        m_service.onDestroy();
    }

    /** Idles until the condition holds, for at most the given time; returns whether it held. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        for (long done = 0; done < millis; done += 100) {
            if (condition.getAsBoolean())
                return true;
            idle(100);
        }
        return condition.getAsBoolean();
    }

    /** Saves a picture of the activity's window, action bar included. */
    public File savePicture(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
