/*
 * With a menu creator set, setAdapter wraps the adapter so each row becomes a SwipeMenuLayout
 * holding the adapter's view plus a menu laid out past its right edge. The row reveals the menu by
 * scrolling horizontally by an offset clamped to the menu width. The touch handlers classify each
 * gesture after ACTION_DOWN as a horizontal swipe of the touched row, a vertical list scroll or a
 * tap; a swipe cancels the list's own touch handling and on release snaps the row fully open or
 * closed. At most one row is tracked as open. Without a creator, each call goes straight to
 * ListView.
 */
package com.ralvifen.xview.XSwipeMenuView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * description 左滑显示菜单的 ListView
 * 设置 SwipeMenuCreator 后，每一行由行内容和其右侧的菜单组成，向左滑动露出菜单；
 * 未设置时与普通 ListView 相同
 */
public class SwipeMenuListView extends ListView
{
    /**
     * No direction decided since the last down; a gesture that ends in this state counts as a tap.
     */
    private static final int TOUCH_STATE_NONE = 0;
    // 水平滑动菜单中
    private static final int TOUCH_STATE_X = 1;
    // 垂直滚动列表中
    private static final int TOUCH_STATE_Y = 2;

    /**
     * Null means plain ListView behaviour in setAdapter and both touch methods.
     */
    private SwipeMenuCreator m_creatorMenu = null;
    private OnMenuItemClickListener m_listenerMenuItemClick = null;
    // setAdapter 传入的原始 adapter
    private ListAdapter m_adapterOrigin = null;

    /**
     * The system's scaled touch slop: the distance in px a finger must move before a direction is
     * chosen.
     */
    private int m_iTouchSlop = 0;
    private int m_iTouchState = TOUCH_STATE_NONE;
    /**
     * Down position in the list's coordinates; the swipe offset follows the X distance from it.
     */
    private float m_fDownX = 0;
    private float m_fDownY = 0;
    // 按下时被触摸行的菜单偏移
    private int m_iDownOffset = 0;
    // 当前被触摸的行
    private SwipeMenuLayout m_layoutTouch = null;
    // 当前菜单已打开的行
    private SwipeMenuLayout m_layoutOpen = null;

    /**
     * description 菜单按钮点击回调
     */
    public interface OnMenuItemClickListener
    {
        /**
         * @param position 行在 adapter 中的位置
         * @param menu 该行的菜单
         * @param index 按钮的添加顺序
         * @return false 点击后关闭菜单，true 保持打开
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        m_iTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * description 设置菜单创建者，已有的 adapter 会重新包装
     */
    public void setMenuCreator(SwipeMenuCreator creator) {
        m_creatorMenu = creator;
        // Calling setAdapter again with the kept adapter rewraps it, or unwraps it when the
        // creator is null, and resets the touch state.
        if (m_adapterOrigin != null) {
            setAdapter(m_adapterOrigin);
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        m_listenerMenuItemClick = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Rows of the previous wrapper are discarded, so the touched and open references would
        // point at stale views.
        m_adapterOrigin = adapter;
        m_layoutTouch = null;
        m_layoutOpen = null;
        m_iTouchState = TOUCH_STATE_NONE;

        if (adapter != null && m_creatorMenu != null) {
            super.setAdapter(new SwipeMenuAdapter(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (m_creatorMenu == null) {
            return super.onInterceptTouchEvent(ev);
        }

        // A down is only recorded here and super's result is returned, so the row's children still
        // receive the down.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // A horizontal move is taken from the row's children (e.g. a menu button).
                if (m_iTouchState == TOUCH_STATE_NONE && isHorizontalSwipe(ev)) {
                    // Returning true sends the rest of the gesture to onTouchEvent, where
                    // TOUCH_STATE_X moves the row; the child that had the down receives
                    // ACTION_CANCEL.
                    startSwipe(ev);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (m_creatorMenu == null) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down also arrives here when no child consumed it, so it is recorded again.
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_iTouchState == TOUCH_STATE_NONE) {
                    if (isHorizontalSwipe(ev)) {
                        startSwipe(ev);
                    } else if (Math.abs(ev.getY() - m_fDownY) > m_iTouchSlop) {
                        // Once a vertical move passes the slop the gesture stays a list scroll, so
                        // later horizontal drift cannot open a menu.
                        m_iTouchState = TOUCH_STATE_Y;
                    }
                }
                if (m_iTouchState == TOUCH_STATE_X) {
                    // Moving left grows the offset: a down at x=300 on a closed row and a move to
                    // x=220 give 0+80=80; on an open row with a 200 px menu, moving right by 50
                    // gives 150. setOffset clamps the result.
                    m_layoutTouch.setOffset(m_iDownOffset + (int) (m_fDownX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (m_iTouchState == TOUCH_STATE_X) {
                    finishSwipe();
                    return true;
                }
                // Only a gesture that never passed the slop counts as a tap.
                boolean bTap = m_iTouchState == TOUCH_STATE_NONE;
                m_iTouchState = TOUCH_STATE_NONE;
                // A tap on the content of the open row closes its menu instead of clicking the row.
                if (bTap && m_layoutTouch != null && m_layoutTouch == m_layoutOpen
                        && ev.getX() < m_layoutTouch.getRight() - m_layoutTouch.getOffset()) {
                    // The row's right edge minus the offset is the visible right edge of the
                    // content: width 1080 and offset 200 give 880, so a tap at 900 closes, but a
                    // tap at 850 goes to super. The cancel keeps the list from clicking the row.
                    closeMenu();
                    cancelListTouch(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (m_iTouchState == TOUCH_STATE_X) {
                    // Back to the state before the swipe.
                    m_layoutTouch.setOffset(m_iDownOffset);
                    m_iTouchState = TOUCH_STATE_NONE;
                    return true;
                }
                m_iTouchState = TOUCH_STATE_NONE;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * description 记录按下的位置和行，关闭其它行已打开的菜单
     */
    private void onTouchDown(MotionEvent ev)
    {
        m_fDownX = ev.getX();
        m_fDownY = ev.getY();
        m_iTouchState = TOUCH_STATE_NONE;

        // pointToPosition gives an adapter position, and subtracting the first visible position
        // gives the child index; any child that isn't a SwipeMenuLayout leaves no touched row.
        int iPosition = pointToPosition((int) m_fDownX, (int) m_fDownY);
        View viewRow = null;
        if (iPosition != INVALID_POSITION) {
            viewRow = getChildAt(iPosition - getFirstVisiblePosition());
        }
        m_layoutTouch = viewRow instanceof SwipeMenuLayout ? (SwipeMenuLayout) viewRow : null;

        // Another row's menu closes at the down, before any move, which keeps at most one row
        // open.
        if (m_layoutOpen != null && m_layoutOpen != m_layoutTouch) {
            closeMenu();
        }
        // The offset at the down lets a swipe start from an already open row.
        m_iDownOffset = m_layoutTouch != null ? m_layoutTouch.getOffset() : 0;
    }

    private boolean isHorizontalSwipe(MotionEvent ev)
    {
        // Rows with an empty menu never swipe.
        if (m_layoutTouch == null || m_layoutTouch.getMenuWidth() <= 0) {
            return false;
        }
        float fDx = Math.abs(ev.getX() - m_fDownX);
        float fDy = Math.abs(ev.getY() - m_fDownY);
        // With slop 16, dx 20 and dy 10 is a swipe; dx 20 and dy 25 is not.
        return fDx > m_iTouchSlop && fDx > fDy;
    }

    private void startSwipe(MotionEvent ev)
    {
        m_iTouchState = TOUCH_STATE_X;
        // The list stops tracking the touch (no scroll, press or item click).
        cancelListTouch(ev);
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops an enclosing scroll container from taking the rest of the gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * description 松手后菜单完全打开或关闭：关闭的菜单拉出超过 1/4 即打开，打开的菜单推回超过 1/4 即关闭
     */
    private void finishSwipe()
    {
        int iOffset = m_layoutTouch.getOffset();
        int iMenuWidth = m_layoutTouch.getMenuWidth();
        boolean bOpen;
        // With a 200 px menu, a row closed at the down opens once the offset passes 50; a row open
        // at the down stays open only above 150 (200*3/4), so pushing it back more than 50 closes
        // it. Any offset above 0 at the down counts as open.
        if (m_iDownOffset > 0) {
            bOpen = iOffset > iMenuWidth * 3 / 4;
        } else {
            bOpen = iOffset > iMenuWidth / 4;
        }

        if (bOpen) {
            m_layoutTouch.setOffset(iMenuWidth);
            m_layoutOpen = m_layoutTouch;
        } else {
            m_layoutTouch.setOffset(0);
            // The open reference is cleared only when this row held it.
            if (m_layoutOpen == m_layoutTouch) {
                m_layoutOpen = null;
            }
        }
        m_iTouchState = TOUCH_STATE_NONE;
    }

    private void cancelListTouch(MotionEvent ev)
    {
        // The copy leaves the caller's event unchanged and is recycled after use; calling super
        // skips this class's own handling.
        MotionEvent evCancel = MotionEvent.obtain(ev);
        evCancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(evCancel);
        evCancel.recycle();
    }

    private void closeMenu()
    {
        if (m_layoutOpen != null) {
            m_layoutOpen.setOffset(0);
            m_layoutOpen = null;
        }
    }

    /**
     * description 菜单按钮被点击：回调后关闭菜单（回调返回 true 时保持打开）
     */
    private void onMenuItemClick(SwipeMenuLayout layout, int iIndex)
    {
        // Without a listener the menu always closes after a click.
        boolean bKeepOpen = false;
        if (m_listenerMenuItemClick != null) {
            bKeepOpen = m_listenerMenuItemClick.onMenuItemClick(layout.getPosition(),
                    layout.getMenu(), iIndex);
        }
        if (!bKeepOpen) {
            layout.setOffset(0);
            if (m_layoutOpen == layout) {
                m_layoutOpen = null;
            }
        }
    }

    /**
     * description 一行：子 view 0 为行内容（与列表同宽），子 view 1 为其右侧的菜单，
     * 菜单的子 view 依次为各按钮；通过 scrollX 露出菜单
     */
    private class SwipeMenuLayout extends ViewGroup
    {
        private View m_viewContent = null;
        private LinearLayout m_layoutMenu = null;
        private SwipeMenu m_menu = null;
        /**
         * Adapter position, set on each bind and passed to the click listener.
         */
        private int m_iPosition = 0;
        /**
         * Width in px currently revealed, between 0 and the menu width.
         */
        private int m_iOffset = 0;

        public SwipeMenuLayout(Context context, View viewContent, SwipeMenu menu) {
            super(context);
            m_viewContent = viewContent;
            m_menu = menu;

            m_layoutMenu = new LinearLayout(context);
            m_layoutMenu.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> listItems = menu.getMenuItems();
            for (int i = 0; i < listItems.size(); i++) {
                // The captured index is the button's place in the menu's list, reported as index
                // to the listener.
                final int iIndex = i;
                SwipeMenuItem item = listItems.get(i);

                TextView textItem = new TextView(context);
                textItem.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
                textItem.setGravity(Gravity.CENTER);
                textItem.setBackground(item.getBackground());
                textItem.setText(item.getTitle());
                textItem.setTextColor(item.getTitleColor());
                // A size of 0 keeps the TextView's default size.
                if (item.getTitleSize() > 0) {
                    textItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                textItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick(SwipeMenuLayout.this, iIndex);
                    }
                });
                m_layoutMenu.addView(textItem);
            }

            // Content is child 0 and menu child 1; setContentView re-adds at index 0 to keep that
            // order.
            addView(m_viewContent);
            addView(m_layoutMenu);
        }

        public View getContentView() {
            return m_viewContent;
        }

        public void setContentView(View viewContent) {
            // When the adapter returns the same view it was given, the remove and re-add are
            // skipped.
            if (viewContent != m_viewContent) {
                removeView(m_viewContent);
                m_viewContent = viewContent;
                addView(m_viewContent, 0);
            }
        }

        public SwipeMenu getMenu() {
            return m_menu;
        }

        public int getMenuWidth() {
            return m_menu.getWidth();
        }

        public int getPosition() {
            return m_iPosition;
        }

        public void setPosition(int iPosition) {
            m_iPosition = iPosition;
        }

        public int getOffset() {
            return m_iOffset;
        }

        /**
         * description 设置菜单露出的宽度，限制在 0 到菜单宽度之间
         */
        public void setOffset(int iOffset) {
            // With a 200 px menu, -30 becomes 0 and 250 becomes 200; scrollTo shifts both children
            // left so the menu shows at the right.
            m_iOffset = Math.max(0, Math.min(iOffset, getMenuWidth()));
            scrollTo(m_iOffset, 0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int iWidthMode = MeasureSpec.getMode(widthMeasureSpec);
            int iWidth = MeasureSpec.getSize(widthMeasureSpec);

            ViewGroup.LayoutParams lp = m_viewContent.getLayoutParams();
            // Content without layout params is measured as wrap content.
            int iContentHeight = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
            // Content gets exactly the list's width, or its own width when the width is
            // unspecified; the row takes the content's height, and the menu is forced to the menu
            // width and that height.
            int iContentWidthSpec = iWidthMode == MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(iWidth, MeasureSpec.EXACTLY);
            m_viewContent.measure(iContentWidthSpec,
                    getChildMeasureSpec(heightMeasureSpec, 0, iContentHeight));
            if (iWidthMode == MeasureSpec.UNSPECIFIED) {
                iWidth = m_viewContent.getMeasuredWidth();
            }
            int iHeight = m_viewContent.getMeasuredHeight();

            m_layoutMenu.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iHeight, MeasureSpec.EXACTLY));

            setMeasuredDimension(iWidth, iHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int iWidth = r - l;
            int iHeight = b - t;
            m_viewContent.layout(0, 0, iWidth, iHeight);
            // The menu sits past the right edge and is visible only while the row is scrolled.
            m_layoutMenu.layout(iWidth, 0, iWidth + getMenuWidth(), iHeight);
        }
    }

    /**
     * description 把原始 adapter 的每一行包进 SwipeMenuLayout
     */
    private class SwipeMenuAdapter implements WrapperListAdapter
    {
        private ListAdapter m_adapter = null;

        public SwipeMenuAdapter(ListAdapter adapter) {
            m_adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout layout;
            if (convertView instanceof SwipeMenuLayout) {
                // A recycled row comes back closed, showing its new content.
                layout = (SwipeMenuLayout) convertView;
                // The adapter receives the old content view as its convertView; the row keeps the
                // SwipeMenu built when it was created, so the creator runs only for new rows.
                layout.setContentView(m_adapter.getView(position, layout.getContentView(), parent));
                // The row now shows another item, so it must not stay tracked as open or touched.
                if (layout == m_layoutOpen) {
                    m_layoutOpen = null;
                }
                if (layout == m_layoutTouch) {
                    m_layoutTouch = null;
                    m_iTouchState = TOUCH_STATE_NONE;
                }
                layout.setOffset(0);
            } else {
                View viewContent = m_adapter.getView(position, null, parent);
                SwipeMenu menu = new SwipeMenu(getContext());
                m_creatorMenu.create(menu);
                layout = new SwipeMenuLayout(getContext(), viewContent, menu);
            }
            // Updated on every bind so the listener always gets the current position.
            layout.setPosition(position);
            return layout;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return m_adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return m_adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return m_adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on the original adapter, so its change notifications reach
            // the list.
            m_adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            m_adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return m_adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return m_adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return m_adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return m_adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return m_adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return m_adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return m_adapter.isEmpty();
        }
    }
}
