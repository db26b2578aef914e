/*
 * Holds the buttons of one row's swipe menu in the order they were added; the list view builds one
 * for each new row through its creator and sizes the revealed menu from getWidth().
 */
package com.ralvifen.xview.XSwipeMenuView;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * description 一行的滑动菜单，由 SwipeMenuCreator 填入按钮
 */
public class SwipeMenu
{
    private Context m_ctxParent = null;
    private List<SwipeMenuItem> m_listItems = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
        m_ctxParent = context;
    }

    public Context getContext() {
        return m_ctxParent;
    }

    /**
     * description 添加按钮，添加顺序即点击回调中的 index
     */
    public void addMenuItem(SwipeMenuItem item) {
        m_listItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        // The field itself is returned, so changes made through it change the menu.
        return m_listItems;
    }

    /**
     * description 所有按钮宽度之和，单位 px
     */
    public int getWidth() {
        // An empty menu gives 0, which the list view treats as a row that cannot be swiped.
        int iWidth = 0;
        for (SwipeMenuItem item : m_listItems) {
            iWidth += item.getWidth();
        }
        return iWidth;
    }
}
