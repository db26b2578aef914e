/*
 * Shows a dialog holding a frame animation that runs while the dialog's window has focus and stops
 * when it loses focus.
 */
package com.ralvifen.xview.XMumProgress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.ralvifen.xview.R;

/**
 * description 通用加载对话框
 */
public class XMumProgressDialog extends Dialog
{
    private AnimationDrawable m_animWaiting = null;

    /**
     * description 构造函数
     */
    public XMumProgressDialog(Context context)
    {
        super(context, R.style.XMumProgressDialog);

        LayoutInflater inflater=this.getLayoutInflater();
        // Inflating with no parent drops the layout params set on the layout's root element.
        View mumProgressView = inflater.inflate(R.layout.progress_waiting, null);
        ImageView imgWaiting = (ImageView) mumProgressView.findViewById(R.id.progress_waiting_img);
        imgWaiting.setBackgroundResource(R.drawable.progress_waiting_anim);
        // The cast holds only if progress_waiting_anim is an animation-list drawable.
        m_animWaiting = (AnimationDrawable) imgWaiting.getBackground();
        this.setContentView(mumProgressView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // start() is ignored while the animation runs, so stopping first restarts it from
            // frame one.
            m_animWaiting.stop();
            m_animWaiting.start();
        } else {
            m_animWaiting.stop();
        }
    }
}
