/*
 * Tracks whether the app has left the foreground and holds app-wide state. Activities start a
 * two-second timer on pause and stop it on resume, so the background flag turns true only when no
 * activity resumes in time. The application also keeps the nearest device for all callers and
 * opens private preferences at startup.
 */
package com.dalrira.e1196;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class EAccessApplication extends Application {
    private final int MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    private static final String SHAREDPREFERENCES_KEY =
            "EAccess_sharedPreferences";

    /**
     * Volatile because the Timer thread writes it while other threads read it.
     */
    public volatile boolean m_bInBackground = false; // App对应的进程是否进入后台

    private Timer m_timerActivityTransition = null; // 用于判断Activity间是否完成切换
    private TimerTask m_taskActivityTransition = null;

    private XDevice m_deviceNearest = null; // 保存最近的设备

    // App偏好设置
    private SharedPreferences m_shareSharedPreferences = null;

    @Override
    public void onCreate() {
        super.onCreate();
        m_shareSharedPreferences =
                getSharedPreferences(SHAREDPREFERENCES_KEY, MODE_PRIVATE);
    }

    public void startActivityTransitionTimer() {
        m_timerActivityTransition = new Timer();

        m_taskActivityTransition = new TimerTask() {
            @Override
            public void run() {
                m_bInBackground = true;
            }
        };

        m_timerActivityTransition.schedule(m_taskActivityTransition,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels and nulls both task and timer, so a repeated call does nothing more. The flag is
     * cleared even when no timer was running.
     */
    public void stopActivityTransitionTimer() {
        if (m_taskActivityTransition != null) {
            m_taskActivityTransition.cancel();
            m_taskActivityTransition = null;
        }

        if (m_timerActivityTransition != null) {
            m_timerActivityTransition.cancel();
            m_timerActivityTransition = null;
        }

        m_bInBackground = false;
    }

    /**
     * Synchronized on the application instance, so threads sharing the nearest device see the
     * latest reference.
     */
    synchronized public void setNearestDevice(XDevice o_device) {
        m_deviceNearest = o_device;
    }

    synchronized public XDevice getNearestDevice() {
        return m_deviceNearest;
    }

    public SharedPreferences getAppSharedPreferences() {
        return m_shareSharedPreferences;
    }
}
