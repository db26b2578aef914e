/*
 * Keeps a camera refocusing during preview. The constructor reads the focus mode once and starts
 * an autoFocus call only for auto or macro mode, or when the mode can't be read. Each finished
 * focus posts the next attempt on the main looper after a fixed interval, and a refused call
 * schedules a retry the same way. The stopped and focusing flags, guarded by the object's lock,
 * keep at most one autoFocus call outstanding and end the rescheduling once stop() runs; stop()
 * also removes the pending post and cancels any focus in progress.
 */
package com.ralvifen.xqrcode;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * AutoFocusManager 在相机预览期间循环自动对焦
 * 每次对焦完成后间隔一段时间再次对焦，直到 stop()
 */
public class AutoFocusManager implements Camera.AutoFocusCallback {

    public static final String TAG = "AutoFocusManager";
    // 两次对焦之间的间隔（毫秒）
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    // 相机对象
    private Camera m_cCamera = null;
    // 延时对焦所用的 Handler
    private Handler m_handlerFocus = null;
    // 当前对焦模式是否需要调用 autoFocus
    private boolean m_bUseAutoFocus = false;
    // 是否已经停止
    private boolean m_bStopped = false;
    // 是否正在对焦
    private boolean m_bFocusing = false;

    /**
     * Runs on the main looper; start() drops the call if focusing has since been stopped or is
     * already under way.
     */
    private final Runnable m_runnableFocus = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };

    /**
     * 构造并立即开始对焦
     * @param ctxParent 预览界面的上下文
     * @param camera 正在预览的相机
     */
    public AutoFocusManager(Context ctxParent, Camera camera) {
        m_cCamera = camera;
        m_handlerFocus = new Handler(Looper.getMainLooper());

        // Fixed, infinity and EDOF cameras cannot focus; continuous modes focus by themselves.
        // An unreported mode is tried.
        String strFocusMode = null;
        try {
            strFocusMode = camera.getParameters().getFocusMode();
        } catch (RuntimeException ex) {
            Log.v(TAG, "AutoFocusManager(): " + ex.getMessage());
        }
        // For example "continuous-picture" gives false, so start() returns at once and nothing is
        // ever posted.
        m_bUseAutoFocus = strFocusMode == null
                || Camera.Parameters.FOCUS_MODE_AUTO.equals(strFocusMode)
                || Camera.Parameters.FOCUS_MODE_MACRO.equals(strFocusMode);
        Log.v(TAG, "focus mode: " + strFocusMode + ", use autoFocus: " + m_bUseAutoFocus);

        start();
    }

    /**
     * 对焦完成，间隔后再次对焦
     */
    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        // Clearing the flag before scheduling lets the delayed start() issue a new call; success
        // is not checked, so a failed focus retries after the same interval.
        m_bFocusing = false;
        scheduleNext();
    }

    /**
     * 开始一次对焦
     */
    private synchronized void start() {
        if (!m_bUseAutoFocus || m_bStopped || m_bFocusing) {
            return;
        }

        try {
            m_cCamera.autoFocus(this);
            // Set only after autoFocus returns; if it throws, the flag stays false so the retry
            // can run.
            m_bFocusing = true;
        } catch (RuntimeException ex) {
            // The camera may refuse while busy; try again after the interval.
            Log.v(TAG, "start(): " + ex.getMessage());
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        if (!m_bStopped) {
            // Removing first leaves at most one pending post, even when both the failure path and
            // the callback schedule one.
            m_handlerFocus.removeCallbacks(m_runnableFocus);
            m_handlerFocus.postDelayed(m_runnableFocus, AUTO_FOCUS_INTERVAL_MS);
        }
    }

    /**
     * 停止自动对焦
     */
    public synchronized void stop() {
        // Set first, so a callback that arrives later reaches scheduleNext() and posts nothing.
        m_bStopped = true;
        m_handlerFocus.removeCallbacks(m_runnableFocus);

        // cancelAutoFocus is only called when autoFocus was ever used for this mode.
        if (m_bUseAutoFocus) {
            try {
                m_cCamera.cancelAutoFocus();
            } catch (RuntimeException ex) {
                Log.v(TAG, "stop(): " + ex.getMessage());
            }
        }
        m_bFocusing = false;
    }
}
