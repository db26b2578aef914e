/*
 * Provides a layout that inflates the waiting layout into itself and runs its frame animation
 * while visible: each constructor calls init to keep the image's AnimationDrawable, and
 * onVisibilityChanged starts or stops it.
 */
package com.ralvifen.xview.XMumProgress;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralvifen.xview.R;

/**
 * description 通用加载view
 */
public class XMumProgressView extends RelativeLayout
{
    private AnimationDrawable m_animWaiting = null;

    public XMumProgressView(Context context) {
        super(context);
        init(context);
    }

    public XMumProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XMumProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated layout to this view and returns this view, so
        // the lookup below searches it.
        View mumProgressView = inflater.inflate(R.layout.progress_waiting, this);

        ImageView imgWaiting = (ImageView) mumProgressView.findViewById(R.id.progress_waiting_img);
        imgWaiting.setBackgroundResource(R.drawable.progress_waiting_anim);
        m_animWaiting = (AnimationDrawable) imgWaiting.getBackground();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // visibility belongs to changedView, which may be this view or an ancestor, so showing a
        // parent also restarts the animation.
        if (visibility == View.VISIBLE) {
            // The check covers a call made before init has assigned the field.
            if (null != m_animWaiting) {
                m_animWaiting.stop();
                m_animWaiting.start();
            }
        } else {
            if (null != m_animWaiting) {
                m_animWaiting.stop();
            }
        }

    }
}
