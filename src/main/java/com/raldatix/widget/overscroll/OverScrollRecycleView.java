/*
 * Puts a RecyclerView subclass inside an overscroll container and makes the container its
 * listener, with its own LinearLayoutManager installed. Init uses reflection to look up the
 * private view flinger, its stop method, setScrollState and the flinger's vertical scroller.
 * stopFling uses these handles. The layout manager reports the scroller's current velocity to the
 * container whenever a vertical scroll is not fully consumed. Edge and scrollability checks cast
 * the layout manager to LinearLayoutManager, which holds because initView installs one.
 */
package com.raldatix.widget.overscroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.OverScroller;

import com.raldatix.widget.Util;

import java.lang.reflect.Method;

public class OverScrollRecycleView extends OverScrollView
{

    /**
     * Created by initView and bound to this container as its listener.
     */
    private RealRecycleView mRecyclerView;

    public OverScrollRecycleView(Context context)
    {
        super(context);
        initView(context);
    }

    public OverScrollRecycleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context)
    {
        mRecyclerView = new RealRecycleView(context);
        mRecyclerView.setLayoutParams(generateDefaultLayoutParams());
        mRecyclerView.mListener = this;
        addView(mRecyclerView);
    }

    public RecyclerView getRecyclerView()
    {
        return mRecyclerView;
    }

    /**
     * A non-static inner class, so its private LayoutManager can read this view's mScrollerY and
     * mListener.
     */
    public class RealRecycleView extends RecyclerView implements IScrollContent
    {

        private Object mObjectViewFlinger; // 内部对象
        private Method mStop; // 停止fling的方法
        private Method mSetScrollState; // 设置当前滚动状态

        /**
         * Null when the reflective lookup fails; the layout manager then skips reporting.
         */
        private OverScroller mScroller;
        private Object mScrollerY;

        /**
         * Set by the container; a RealRecycleView without one never reports overscroll.
         */
        private OverScrollListener mListener;

        public RealRecycleView(Context context)
        {
            super(context);
            initView();
        }

        public RealRecycleView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            initView();
        }

        public RealRecycleView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            initView();
        }

        @SuppressLint("WrongConstant")
        public void initView()
        {
            setVerticalScrollBarEnabled(false);
            // Installs the LinearLayoutManager subclass that the casts in reachTop, reachBottom
            // and canScroll rely on.
            setLayoutManager(new LayoutManager(getContext()));
            setOverScrollMode(OVER_SCROLL_NEVER);

            try
            {
                mObjectViewFlinger = Util.getField(this, "mViewFlinger");
                // getDeclaredMethod searches only the flinger's own class, so stop must be
                // declared there rather than inherited.
                mStop = mObjectViewFlinger.getClass().getDeclaredMethod("stop");
                mSetScrollState = Util.getMethod(RealRecycleView.this.getClass(), "setScrollState", int.class);
                mScroller = (OverScroller) Util.getField(mObjectViewFlinger, "mScroller");
                mScrollerY = Util.getField(mScroller, "mScrollerY");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Multi-touch events are not split across child views.
            setMotionEventSplittingEnabled(false);
        }

        @Override
        public void stopFling()
        {
            // If init's lookups failed, invoking a null Method throws and is caught, so neither
            // step happens.
            try
            {
                // Stop the flinger first, then report SCROLL_STATE_IDLE so scroll
                // listeners see the scroll end.
                mStop.invoke(mObjectViewFlinger);
                mSetScrollState.invoke(RealRecycleView.this, SCROLL_STATE_IDLE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public boolean fling(float velocityx, float velocityy)
        {
            // Truncates both velocities to int; RecyclerView returns whether a fling actually
            // started.
            return super.fling((int) velocityx, (int) velocityy);
        }

        @Override
        public boolean reachTop()
        {
            // True when there are no children, or when position 0 is first visible and its top is
            // exactly 0.
            return getChildCount() == 0 || (((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() == 0 && getChildAt(0).getTop() == 0);
        }

        @Override
        public boolean reachBottom()
        {
            int pos = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
            int count = getAdapter().getItemCount();
            // Needs the last adapter item to be visible and its bottom to match the view's bottom
            // edge; an empty view counts as at the bottom.
            return getChildCount() == 0 || (pos == count - 1 && getChildAt(getChildCount() - 1).getBottom() == getBottom());
        }

        @Override
        public boolean canScroll(float velocityx, float velocityy)
        {
            // With an empty adapter the last visible position is -1, which is not below -1, and
            // there are no children, so the result is false.
            int lastPos = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
            int count = getAdapter().getItemCount();
            if (lastPos < count - 1)
            {
                return true;
            }
            else
            {
                // Children 200, 200 and 200 tall in a 500-pixel view sum to 600 at the third and
                // return true.
                int h = 0;
                for (int i = 0; i < getChildCount(); i++)
                {
                    h += getChildAt(i).getHeight();
                    if (h > getHeight())
                    {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Wraps vertical scrolling so that any distance left unconsumed is reported as overscroll.
         */
        private class LayoutManager extends LinearLayoutManager
        {

            public LayoutManager(Context context)
            {
                super(context);
            }

            @Override
            public int scrollVerticallyBy(int dy, Recycler recycler, State state)
            {
                int vresult = super.scrollVerticallyBy(dy, recycler, state);
                // super returns the distance actually consumed; the rest is overscroll, e.g. dy 30
                // with 12 consumed leaves 18. Unlike the list view, there is no isFling check, so
                // this also fires during drags. The null check skips it when reflection failed.
                int overscrollY = dy - vresult;
                if (overscrollY != 0 && mScrollerY != null && mListener != null)
                {
                    mListener.overScroll((float) Util.getField(mScrollerY, "mCurrVelocity"));
                }
                // Returns only the consumed distance, so RecyclerView sees the real amount
                // scrolled.
                return vresult;
            }
        }
    }
}
