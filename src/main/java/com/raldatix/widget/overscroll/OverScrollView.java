/*
 * Stacks its children vertically and lets the user drag or fling past the content's top and bottom
 * edges, then eases back to rest. Touch flows through dispatchTouchEvent, which feeds a velocity
 * tracker, stops running animations on a press and picks a fling or a return on release.
 * onInterceptTouchEvent claims the gesture once it passes the touch slop, and onTouchEvent passes
 * moves to onActionMove, which either scrolls the content or moves this view's own scroll offset
 * with resistance. One OverScroller drives overscroll flings, returns to rest and flings of plain
 * content, and mScrollMode tells computeScroll which of these to apply each frame. Content that
 * implements IScrollContent is delegated to; any other content view is scrolled directly, and
 * since mScrollContent is assigned in onLayout, a layout pass must come before any touch.
 */
package com.raldatix.widget.overscroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.annotation.Px;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import com.raldatix.widget.R;

import java.util.ArrayList;

/**
 * A negative getScrollY means the view is pulled past the content's top, and a positive one means
 * it is pulled past the bottom. overScroll and isFling are the OverScrollListener callbacks.
 */
public class OverScrollView extends ViewGroup implements OverScrollListener{
    private int mTouchSlop;
    /**
     * mLastX and mLastY are written by both onInterceptTouchEvent and onTouchEvent, so each move
     * is measured against the latest position seen by either.
     */
    private int mLastX;
    private int mLastY;
    private VelocityTracker mVelocityTracker;
    private int mMaximumVelocity;
    private int mMinimumVelocity;
    /**
     * Shared by overscroll flings, returns to rest and plain-content flings; starting any one of
     * them aborts whatever it was running.
     */
    private OverScroller mScroller;

    private Interpolator mInterpolator;
    /**
     * Farthest an overscroll fling may travel, 80% of the measured height (a 1000 px view gives
     * 800); it bounds flings on both edges.
     */
    private int mOverScrollHead;
    /**
     * Scales drag resistance and the return duration; it equals mOverScrollHead because both rates
     * are 0.8.
     */
    private int mOverScrollFooter;
    private static final int SCROLL_MODE = 0;
    private static final int FLING_MODE = 1;
    private static final int FLING_CONTENT = 2;

    /**
     * Selects what computeScroll moves: this view's offset for SCROLL_MODE and FLING_MODE, the
     * plain content view for FLING_CONTENT.
     */
    private int mScrollMode;
    private int mOverScrollMode;
    /**
     * Reset on every press and set once movement passes the slop; it then stays true until the
     * next press.
     */
    private boolean mIsDraging;

    /**
     * Only OVERSCROLL_NEVER changes behaviour here; every other value enables overscroll on both
     * edges.
     */
    public static final int OVERSCROLL_ALL = 0;
    public static final int OVERSCROLL_HEAD = 1;
    public static final int OVERSCROLL_FOOTER = 2;
    public static final int OVERSCROLL_NEVER= 3;


    private final float OVER_SCROLL_HEAD_RATE = 0.8f;
    private final float OVER_SCROLL_FOOTER_RATE = 0.8f;
    private final int DRAG_BACK_DURATION_MAX = 800;
    private final int DRAG_BACK_DURATION_MIN = 500;

    private View mHeaderView;
    private View mFooterView;
    /**
     * The last laid-out child that is neither header nor footer; it is either an IScrollContent or
     * a plain View.
     */
    private Object mScrollContent;
    private final ArrayList<View> mMatchParentChildren = new ArrayList<View>(1);

    /**
     * Carries the delayed return to rest posted by fling; a press clears it.
     */
    private Handler mHandler;

    public OverScrollView(Context context) {
        this(context,null);
    }

    public OverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Keeps multi-touch from being split across children, so the single mLastX/mLastY pair
        // tracks one event stream.
        setMotionEventSplittingEnabled(false);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context,new DecelerateInterpolator(0.8f));
        mInterpolator = new DecelerateInterpolator(0.8f);
        mHandler = new Handler();
        initAttribute(context,attrs);
    }

    private void initAttribute(Context context, AttributeSet attrs) {
        final TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.OverScrollView,0,0);
        // Defaults to OVERSCROLL_ALL. OVERSCROLL_NEVER hands every touch event to the
        // default ViewGroup handling.
        mOverScrollMode = ta.getInt(R.styleable.OverScrollView_scrollMode,OVERSCROLL_ALL);
        ta.recycle();
    }

    public void setOverScrollMode(int mode){
        this.mOverScrollMode = mode;
    }

    /**
     * Swaps out any previous footer; the new one is appended after the existing children, and
     * onLayout stacks children in index order.
     */
    public void addFooter(View view){
        if(null != mFooterView){
            removeViewInLayout(mFooterView);
        }
        mFooterView = view;
        addView(mFooterView);
    }

    public void addHeader(View view){
        if(null != mHeaderView){
            removeViewInLayout(mHeaderView);
        }
        mHeaderView = view;
        addView(mHeaderView);
    }

    /**
     * Measures in the FrameLayout manner: the largest child plus margins and padding sets the
     * size, then the overscroll limits are derived from the resulting height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // When either dimension is not exact, match_parent children must be measured again once
        // the final size is known.
        final boolean measureMatchParentChildren =
                MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ||
                        MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
        mMatchParentChildren.clear();
        int maxHeight = 0;
        int maxWidth = 0;
        int childState = 0;

        for(int i = 0 ; i < count ; i ++ ){
            final View child = getChildAt(i);
            if(child.getVisibility() != GONE){
                measureChildWithMargins(child,widthMeasureSpec,0,heightMeasureSpec,0);
                final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                maxWidth = Math.max(maxWidth,child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                maxHeight = Math.max(maxHeight,child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                childState = combineMeasuredStates(childState, child.getMeasuredState());
                if (measureMatchParentChildren) {
                    if (lp.width == LayoutParams.MATCH_PARENT|| lp.height == LayoutParams.MATCH_PARENT) {
                        mMatchParentChildren.add(child);
                    }
                }
            }
        }

        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec,
                        childState << MEASURED_HEIGHT_STATE_SHIFT));
        mOverScrollHead = (int)(getMeasuredHeight() * OVER_SCROLL_HEAD_RATE);
        mOverScrollFooter = (int)(getMeasuredHeight() * OVER_SCROLL_FOOTER_RATE);
        count = mMatchParentChildren.size();
        // With a single match_parent child no second pass is made.
        if(count > 1){
            for(int i = 0 ; i < count ; i ++){
                final View child = mMatchParentChildren.get(i);
                final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                final int childWidthMeasureSpec;
                final int childHeightMeasureSpec;
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() -
                            getPaddingLeft() - getPaddingRight() -
                            lp.leftMargin - lp.rightMargin,MeasureSpec.EXACTLY);
                } else {
                    childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                            getPaddingLeft() + getPaddingRight() +
                                    lp.leftMargin + lp.rightMargin, lp.width);
                }

                if (lp.height == LayoutParams.MATCH_PARENT) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() -
                            getPaddingTop() - getPaddingBottom() -
                            lp.topMargin - lp.bottomMargin,MeasureSpec.EXACTLY);
                } else {
                    childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                            getPaddingTop() + getPaddingBottom() +
                                    lp.topMargin + lp.bottomMargin, lp.height);
                }
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec,
                                              int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // IScrollContent children are held to the parent's constraints; any other child gets the
        // parent width but an unconstrained height.
        if(child instanceof IScrollContent){
            super.measureChildWithMargins(child, parentWidthMeasureSpec,
                    widthUsed, parentHeightMeasureSpec, heightUsed);
        }else{
            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                            + widthUsed, lp.width);
            // Plain views are measured at their full content height
            final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    lp.topMargin + lp.bottomMargin,MeasureSpec.UNSPECIFIED);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places children one under another at x = 0 in index order, each starting at the previous
        // child's bottom; padding and margins are not applied here.
        final int childCount = getChildCount();
        int lastBotom = 0;
        for(int i = 0 ; i < childCount ; i ++){
            View child = getChildAt(i);
            child.layout(0,lastBotom,
                    child.getMeasuredWidth(),lastBotom + child.getMeasuredHeight());
            lastBotom = child.getBottom();
            if(child != mHeaderView && child != mFooterView){
                mScrollContent = child;
            }
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(mOverScrollMode == OVERSCROLL_NEVER){
            return super.onInterceptTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                mIsDraging = false;
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - mLastX;
                int dy = y - mLastY;
                // Straight-line distance, so dx = 6 and dy = 8 give 10, which exceeds a slop of 8;
                // every later move is then intercepted.
                if(Math.sqrt(dx*dx + dy*dy) > mTouchSlop){
                    mIsDraging = true;
                }
                break;
            default:
                break;
        }
        return mIsDraging;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mOverScrollMode == OVERSCROLL_NEVER){
            return super .dispatchTouchEvent(ev);
        }
        // The tracker sees every event, including those that children consume, so the release
        // velocity covers the whole gesture.
        initVelocityTrackerIfNotExists();
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A new touch stops the overscroll animation, a pending return to rest and any
                // content fling before children see the event.
                mHandler.removeCallbacksAndMessages(null);
                abortAnimation();
                stopContentFling();
                break;
            case MotionEvent.ACTION_CANCEL:
            // A cancel is handled like a release, and this runs before the children receive the
            // event.
            case MotionEvent.ACTION_UP:
                onActionUp();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }



    /**
     * Always returns true in the overscroll modes, so every later move of the gesture reaches
     * onActionMove.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mOverScrollMode == OVERSCROLL_NEVER){
            return super.onTouchEvent(event);
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                onActionMove(event);
                break;
            default:break;
        }
        return  true;
    }

    private void initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * When the velocity points back toward rest (velocityY > 0 while pulled past the top, or < 0
     * while pulled past the bottom), the offset flings toward zero at full clamped speed;
     * otherwise fling is used.
     */
    public void flingFromTouch(float velocityY) {
        mScrollMode = FLING_MODE;
        int sy = getScrollY();
        if(velocityY > 0 && sy < 0 || velocityY < 0 && sy > 0){
            velocityY = Math.max(-mMaximumVelocity, Math.min(velocityY, mMaximumVelocity));
            // A negative velocity is bounded to [-mOverScrollHead, 0] and a positive one to [0,
            // mOverScrollHead].
            final int maxY = velocityY < 0 ? 0 : mOverScrollHead;
            final int minY = velocityY < 0 ? -mOverScrollHead : 0;
            abortAnimation();
            mScroller.fling(0, sy, 0, (int)velocityY,0,0,minY,maxY);
            ViewCompat.postInvalidateOnAnimation(this);
        }else{
            fling(velocityY);
        }
    }

    /**
     * Flings this view's offset toward an edge, then schedules a return to rest.
     */
    public void fling(float velocityY) {
        mScrollMode = FLING_MODE;
        velocityY = Math.max(-mMaximumVelocity, Math.min(velocityY, mMaximumVelocity));
        final int maxY = velocityY < 0 ? 0 : mOverScrollHead;
        final int minY = velocityY < 0 ? -mOverScrollHead : 0;
        // Speeds above 1000 are cut to a tenth: 5000 becomes 500, while exactly 1000 is kept.
        int vy = (int)(Math.abs(velocityY) > 1000 ? velocityY/10 : velocityY);
        abortAnimation();
        mScroller.fling(0, getScrollY(), 0,vy, 0,0,minY,maxY);
        ViewCompat.postInvalidateOnAnimation(this);

        // After 200 ms the fling is replaced by a return to rest, unless a new touch comes first.
        // smoothScrollTo aborts whatever the scroller is still running.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0);
            }
        },200);
    }


    /**
     * Duration scales with the current distance from rest, whatever the target; with
     * mOverScrollFooter = 800 and scrollY = -400 it is 1600 * 400 / 800 = 800 ms, never below 500
     * ms. It needs a prior measure pass so that mOverScrollFooter is set.
     */
    public void smoothScrollTo(int scrollY) {
        mScrollMode = SCROLL_MODE;
        abortAnimation();
        int duration = Math.max(1600 * Math.abs(getScrollY()) / mOverScrollFooter,
                DRAG_BACK_DURATION_MIN);
        mScroller.startScroll(0, getScrollY(), 0, scrollY - getScrollY(), duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * dy is the old position minus the new one, so dy > 0 means moving toward the top.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if(!mScroller.isFinished() && mScroller.computeScrollOffset()){
            final int sy = getScrollY();
            int toSy = mScroller.getCurrY();
            int dy = 0;
            if(mScrollMode != FLING_CONTENT){
                dy = getScrollY() - mScroller.getCurrY();
                // Stop at the rest position instead of crossing over to the opposite edge
                if(sy < 0 && toSy > 0 || sy > 0 && toSy < 0){
                    toSy = 0;
                }
                scrollTo(0,toSy);
            }else if(!(mScrollContent instanceof IScrollContent)){
                dy = ((View)mScrollContent).getScrollY() -mScroller.getCurrY();
                ((View)mScrollContent).scrollTo(0,mScroller.getCurrY());
            }
            ViewCompat.postInvalidateOnAnimation(this);
            // getCurrVelocity gives a speed without sign, so the direction below is recovered from
            // dy.
            float vy = mScroller.getCurrVelocity();
            if(vy != 0){
                // Hand the remaining velocity over between the overscroll and the content
                if(mScrollMode == FLING_MODE && toSy == 0 && contentCanScroll(vy)
                        && (!contentReachBottom() && dy < 0 || !contentReachTop() && dy > 0)){
                    flingContent(dy > 0 ? -vy : vy);
                } else if(mScrollMode == FLING_CONTENT && (dy > 0 && contentReachTop() || dy < 0 && contentReachBottom())){
                    overScroll(dy > 0 ? -vy: vy);
                }
            }
        }
    }

    /**
     * Halves the drag; moving back toward rest keeps the plain half, while moving farther out is
     * also scaled by 1 - interpolation(distance / mOverScrollFooter). For dy = 20 at rest that
     * gives 10, and at a distance of 800 of 800 it gives 0, so dragging stops at that limit.
     */
    private int computeDy(int dy) {
        if(dy > 0 && getScrollY() < 0 || dy < 0 && getScrollY() > 0){
            return dy/2;
        }
        // Drag resistance grows with the current overscroll distance
        return (int)(dy/2 * (1 - mInterpolator.getInterpolation(Math.abs(getScrollY()) * 1.0f/ mOverScrollFooter)));
    }

    /**
     * dy is positive when the finger moves up, matching the sign of scroll offsets.
     */
    private void onActionMove(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        int dx = mLastX - x;
        int dy = mLastY - y;
        mLastX = x;
        mLastY = y;
        // An edge is active when the content is at that end and the drag pushes past it, or when
        // this view is already offset past that end.
        boolean bottomEdge = contentReachBottom() && dy > 0 || getScrollY() > 0;
        boolean topEdge = contentReachTop() && dy < 0 || getScrollY() < 0;
        if(contentCanScroll(dy) && !bottomEdge && !topEdge){
            scrollByContent(dy);
        }else{
            dy = computeDy(dy);
            if (bottomEdge) {
                // Keeps a returning step from crossing zero: scrollY = 3 and dy = -10 become -5
                // after computeDy, which would land at -2, so dy becomes -3 and the offset stops
                // at 0.
                if (getScrollY() + dy < 0) dy = -getScrollY();
            } else if (topEdge) {
                if (getScrollY() + dy > 0) dy = -getScrollY();
            }
            scrollBy(0, dy);
        }
    }

    /**
     * The tracker velocity is negated so that positive means scrolling toward the bottom; a strong
     * release needs more than ten times the minimum fling velocity.
     */
    private void onActionUp() {
        mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
        int vy = (int)( -mVelocityTracker.getYVelocity());
        if(getScrollY() == 0 && contentCanScroll(vy)){
            flingContent(vy);
        }else if(Math.abs(vy) > mMinimumVelocity *10 && contentCanScroll(vy)){
            flingFromTouch(vy);
        }else{
            smoothScrollTo(0);
        }
    }

    /**
     * Plain content is clamped to the range 0 to contentHeight - this view's height; with 3000 and
     * 1000 px, scrollY 1990 and dy 20 give dy = 10.
     */
    private void scrollByContent(int dy) {
        if(mScrollContent instanceof IScrollContent) {
            ((IScrollContent)mScrollContent).scrollBy(0,dy);
        }else{
            View contentView = (View)mScrollContent;
            if(contentView.getScrollY() + dy < 0){
                dy = -contentView.getScrollY();
            }else if(contentView.getScrollY() + dy + getHeight() > contentView.getHeight()){
                dy = contentView.getHeight() - contentView.getScrollY() - getHeight();
            }
            contentView.scrollBy(0,dy);
        }
    }

    /**
     * IScrollContent flings itself and mScrollMode is left as it is; plain content is flung by the
     * shared scroller in FLING_CONTENT mode within its scrollable range.
     */
    private void flingContent(float velocityY) {
        if(mScrollContent instanceof IScrollContent) {
            ((IScrollContent)mScrollContent).fling(0,velocityY);
        }else {
            mScrollMode = FLING_CONTENT;
            View contentView = (View) mScrollContent;
            velocityY = Math.max(-mMaximumVelocity, Math.min(velocityY, mMaximumVelocity));
            final int maxY = contentView.getHeight() - getHeight();
            final int minY = 0;
            final int sy = contentView.getScrollY();
            mScroller.fling(0, sy, 0, (int) velocityY, 0, getMeasuredWidth(), minY, maxY);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private boolean contentReachTop() {
        if(mScrollContent instanceof IScrollContent) {
            return ((IScrollContent)mScrollContent).reachTop();
        }
        return ((View)mScrollContent).getScrollY() <= 0;
    }

    private boolean contentReachBottom() {
        if(mScrollContent instanceof IScrollContent) {
            return ((IScrollContent)mScrollContent).reachBottom();
        }
        View contentView = (View)mScrollContent;
        return contentView.getScrollY() + getHeight()>= contentView.getHeight();
    }

    /**
     * For plain content the direction is ignored: it can scroll only when it is taller than this
     * view.
     */
    private boolean contentCanScroll(float vy) {
        if(mScrollContent instanceof IScrollContent) {
            return ((IScrollContent)mScrollContent).canScroll(0,vy);
        }
        View contentView = (View)mScrollContent;
        return contentView.getHeight() > getHeight();
    }

    /**
     * Plain content is flung by the shared scroller, so stopping its fling aborts that scroller.
     */
    private void stopContentFling() {
        if(mScrollContent instanceof IScrollContent) {
            ((IScrollContent)mScrollContent).stopFling();
        }else{
            abortAnimation();
        }
    }


    /**
     * Uses the same fling as the content-to-overscroll handoff in computeScroll, including the
     * delayed return to rest.
     */
    @Override
    public void overScroll(float vy) {
        fling(vy);
    }

    /**
     * True only while an overscroll fling is still running, not during a return or a content
     * fling.
     */
    @Override
    public boolean isFling() {
        return  mScrollMode == FLING_MODE && !mScroller.isFinished();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Margin params are required because onMeasure and measureChildWithMargins cast every
        // child's params to MarginLayoutParams.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public void scrollBy(@Px int x, @Px int y) {
        super.scrollBy(x, y);
    }

    @Override
    public void scrollTo(@Px int x, @Px int y) {
        super.scrollTo(x, y);
    }

    /**
     * Stops the scroller where it is, leaving the current scroll offset in place.
     */
    private void abortAnimation() {
        mScroller.abortAnimation();
    }
}
