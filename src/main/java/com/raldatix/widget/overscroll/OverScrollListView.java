/*
 * Puts a ListView subclass inside an overscroll container and makes the container its listener.
 * During init the inner list looks up private fling internals of ListView by reflection. It uses
 * them later to start and end flings on demand. Its overScrollBy hook reports the scroller's
 * current vertical velocity to the container when called with zero offset and zero range, and only
 * while the container is not flinging. Edge checks compare the first or last visible child's
 * adapter position and pixel edge.
 */
package com.raldatix.widget.overscroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.OverScroller;

import com.raldatix.widget.Util;

import java.lang.reflect.Method;

public class OverScrollListView extends OverScrollView
{

    /**
     * Created by initView and added as a child of this container.
     */
    private RealListView mListView;

    public OverScrollListView(Context context)
    {
        super(context);
        initView(context);
    }

    public OverScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    /**
     * Both constructors call this after super; every call creates and adds another list and
     * rebinds the listener.
     */
    public void initView(Context context)
    {
        mListView = new RealListView(context);
        mListView.setLayoutParams(generateDefaultLayoutParams());
        // The assignment compiles only because OverScrollView is an OverScrollListener; the nested
        // class lets the container set this private field directly.
        mListView.mListener = this;
        addView(mListView);
    }

    public ListView getListView()
    {
        return mListView;
    }

    /**
     * Implements IScrollContent by driving ListView's private fling runnable through reflected
     * handles.
     */
    public static class RealListView extends ListView implements IScrollContent
    {

        private Object mFlingRunnableObj; // 内部对象
        /**
         * These handles stay null when the lookup in init fails; invoking a null Method throws,
         * which fling and stopFling catch.
         */
        private Method mStartMethod;
        private Method mEndFlingMethod;
        private OverScroller mScroller;
        private Object mScrollerY;

        /**
         * Set by the container; while it is null, overScrollBy skips the velocity callback.
         */
        private OverScrollListener mListener;

        public RealListView(Context context)
        {
            super(context);
            init();
        }

        public RealListView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            init();
        }

        /**
         * The zero-distance scroll runs before the reflective reads so the runnable field is
         * filled when it is read.
         */
        @SuppressLint("WrongConstant")
        private void init()
        {
            // 强制初始化私有变量mFlingRunnable
            smoothScrollBy(0, 0);
            // Turns off the list's built-in edge overscroll effect.
            setOverScrollMode(OVER_SCROLL_NEVER);

            // A failure partway leaves every later handle null, and the exception is only printed.
            try
            {
                mFlingRunnableObj = Util.getField(this, "mFlingRunnable");
                mStartMethod = Util.getMethod(mFlingRunnableObj.getClass(), "start", int.class);
                mEndFlingMethod = Util.getMethod(mFlingRunnableObj.getClass(), "endFling");

                // The scroller's vertical part supplies the velocity that overScrollBy reads.
                mScroller = (OverScroller) Util.getField(mFlingRunnableObj, "mScroller");
                mScrollerY = Util.getField(mScroller, "mScrollerY");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public boolean fling(float velocityx, float velocityy)
        {
            // Only the vertical velocity is used, truncated to int. False is returned when the
            // call fails.
            try
            {
                mStartMethod.invoke(mFlingRunnableObj, (int) velocityy);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void scrollBy(int x, int y)
        {
            // Ignores x; the first argument is the distance and the second a duration of 0 ms, so
            // the list moves at once by y.
            super.smoothScrollBy(y, 0);
        }

        @Override
        public boolean reachTop()
        {
            // True for an empty list, or when item 0 is first and its top sits exactly at 0; a
            // first child at top -5 gives false.
            int pos = getFirstVisiblePosition();
            return getChildCount() == 0 || (pos == 0 && getChildAt(0).getTop() == 0);
        }

        @Override
        public boolean reachBottom()
        {
            // Needs the adapter's last item to be visible and its bottom, in list coordinates, to
            // equal the list's own bottom edge in its parent.
            int pos = getLastVisiblePosition();
            return getChildCount() == 0 || (pos == getAdapter().getCount() - 1 && getChildAt(getChildCount() - 1).getBottom() == getBottom());
        }

        @Override
        public boolean canScroll(float velocityx, float velocityy)
        {
            // Velocities are ignored. With an empty adapter the last position is -1, which is not
            // below count - 1 = -1, so the loop runs zero times and the result is false.
            int lastPos = getLastVisiblePosition();
            int count = getAdapter().getCount();
            if (lastPos < count - 1)
            {
                return true;
            }
            else
            {
                // All items are visible here, so content can still scroll only if the summed child
                // heights exceed the list height; children 300 and 300 in a 500 list return true
                // at the second.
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

        @Override
        public void stopFling()
        {
            try
            {
                // Ends the running fling through the runnable's endFling; failures are only
                // printed.
                mEndFlingMethod.invoke(mFlingRunnableObj);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        @SuppressWarnings("SuspiciousNameCombination")
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
        {
            // Super runs first so normal list scrolling is kept; the callback is only an addition.
            boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            // Requires that reflection succeeded, a listener is attached and not flinging, and
            // both scrollY and the scroll range are zero.
            if (mScrollerY != null && mListener != null && !mListener.isFling() && scrollY == 0 && scrollRangeY == 0)
            {
                mListener.overScroll((float) Util.getField(mScrollerY, "mCurrVelocity"));
            }
            return returnValue;
        }
    }
}
