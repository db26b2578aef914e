/*
 * A small stand-in for com.sevenheaven.iosswitch.ShSwitchView, written for this build because no
 * registry serves it. It keeps only what the app uses: an on/off state, a tap that toggles it and
 * tells the listener, and a plain drawing (green track with the knob right when on, grey track
 * with the knob left when off). Layout attributes are ignored.
 */
package com.sevenheaven.iosswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * iOS-style on/off switch.
 */
public class ShSwitchView extends View
{
    private static final int COLOR_TRACK_ON = Color.rgb(76, 217, 100);
    private static final int COLOR_TRACK_OFF = Color.rgb(229, 229, 229);
    private static final int COLOR_KNOB = Color.WHITE;
    private static final int COLOR_KNOB_BORDER = Color.rgb(200, 200, 200);
    // Default size in dp when the layout asks for wrap_content.
    private static final int DEFAULT_WIDTH_DP = 51;
    private static final int DEFAULT_HEIGHT_DP = 31;

    private boolean m_bOn = false;
    private OnSwitchStateChangeListener m_listenerStateChange = null;
    private Paint m_paint = null;
    private RectF m_rectTrack = new RectF();

    /**
     * Receives the new state after a tap.
     */
    public interface OnSwitchStateChangeListener
    {
        void onSwitchStateChange(boolean isOn);
    }

    public ShSwitchView(Context context) {
        super(context);
        init();
    }

    public ShSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init()
    {
        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setClickable(true);
    }

    public boolean isOn() {
        return m_bOn;
    }

    /**
     * Sets the state without calling the listener.
     */
    public void setOn(boolean bOn) {
        if (m_bOn != bOn) {
            m_bOn = bOn;
            invalidate();
        }
    }

    public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
        m_listenerStateChange = listener;
    }

    /**
     * A tap toggles the state and calls the listener.
     */
    @Override
    public boolean performClick() {
        m_bOn = !m_bOn;
        invalidate();
        if (m_listenerStateChange != null) {
            m_listenerStateChange.onSwitchStateChange(m_bOn);
        }
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                // Only a release inside the view counts as a tap.
                if (event.getX() >= 0 && event.getX() <= getWidth()
                        && event.getY() >= 0 && event.getY() <= getHeight()) {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float fDensity = getResources().getDisplayMetrics().density;
        int iWidth = resolveSize((int) (DEFAULT_WIDTH_DP * fDensity + 0.5f), widthMeasureSpec);
        int iHeight = resolveSize((int) (DEFAULT_HEIGHT_DP * fDensity + 0.5f), heightMeasureSpec);
        setMeasuredDimension(iWidth, iHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float fLeft = getPaddingLeft();
        float fTop = getPaddingTop();
        float fRight = getWidth() - getPaddingRight();
        float fBottom = getHeight() - getPaddingBottom();
        if (fRight <= fLeft || fBottom <= fTop) {
            return;
        }

        // Track: a rounded rectangle as high as the view.
        float fHeight = fBottom - fTop;
        float fRadius = fHeight / 2;
        m_rectTrack.set(fLeft, fTop, fRight, fBottom);
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(m_bOn ? COLOR_TRACK_ON : COLOR_TRACK_OFF);
        canvas.drawRoundRect(m_rectTrack, fRadius, fRadius, m_paint);

        // Knob: a white circle inset by 2 px, at the right end when on and the left end when off.
        float fKnobRadius = Math.max(fRadius - 2, 1);
        float fKnobX = m_bOn ? fRight - fRadius : fLeft + fRadius;
        float fKnobY = fTop + fRadius;
        m_paint.setColor(COLOR_KNOB);
        canvas.drawCircle(fKnobX, fKnobY, fKnobRadius, m_paint);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(1);
        m_paint.setColor(COLOR_KNOB_BORDER);
        canvas.drawCircle(fKnobX, fKnobY, fKnobRadius, m_paint);
    }
}
