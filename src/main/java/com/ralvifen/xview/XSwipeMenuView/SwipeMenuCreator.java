package com.ralvifen.xview.XSwipeMenuView;

/**
 * description 滑动菜单创建接口
 */
public interface SwipeMenuCreator
{
    /**
     * description 创建菜单
     */
    public void create(SwipeMenu menu);
}
