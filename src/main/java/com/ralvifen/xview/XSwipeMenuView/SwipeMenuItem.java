/*
 * Settings holder for one menu button: title, title size in sp, colour (white by default),
 * background and width in px. The list view reads them once, when it builds a row's buttons, so
 * later changes don't reach rows already built.
 */
package com.ralvifen.xview.XSwipeMenuView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * description 滑动菜单中的一个按钮：标题、标题大小与颜色、背景和宽度
 */
public class SwipeMenuItem
{
    private String m_strTitle = null;
    // 标题大小，单位 sp，0 为默认大小
    private int m_iTitleSize = 0;
    private int m_iTitleColor = Color.WHITE;
    private Drawable m_drawableBackground = null;
    // 宽度，单位 px
    private int m_iWidth = 0;

    /**
     * description 创建一个空按钮
     */
    public SwipeMenuItem(Context context) {
    }

    public String getTitle() {
        return m_strTitle;
    }

    public void setTitle(String strTitle) {
        m_strTitle = strTitle;
    }

    public int getTitleSize() {
        return m_iTitleSize;
    }

    /**
     * description 设置标题大小，单位 sp
     */
    public void setTitleSize(int iTitleSize) {
        // A size of 0 or less leaves the TextView at its default size.
        m_iTitleSize = iTitleSize;
    }

    public int getTitleColor() {
        return m_iTitleColor;
    }

    public void setTitleColor(int iTitleColor) {
        m_iTitleColor = iTitleColor;
    }

    public Drawable getBackground() {
        return m_drawableBackground;
    }

    public void setBackground(Drawable drawableBackground) {
        m_drawableBackground = drawableBackground;
    }

    public int getWidth() {
        return m_iWidth;
    }

    /**
     * description 设置宽度，单位 px
     */
    public void setWidth(int iWidth) {
        // The default width 0 gives a button with no layout width that adds nothing to the menu
        // width; a menu made only of such buttons can't be swiped.
        m_iWidth = iWidth;
    }
}
