/*
 * Puts OverScrollView and its list and recycler hosts in a Robolectric Activity, then checks
 * content scrolling, edge pulls with resistance, spring-back, flings handed between content and
 * view, header and footer placement, and the overscroll modes. Each test first shows a view
 * through showPlain or show, which set the shared view and content fields. touch, drag, hold and
 * release build MotionEvents on the shared downTime. frames advances the main looper 16 ms at a
 * time and calls computeScroll, since no real draw pass runs. Gestures within one test run in
 * sequence, so each starts from the scroll state the last one left.
 */
package com.raldatix.widget.overscroll;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldatix.widget.R;

import java.time.Duration;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The overscroll views, driven as an app drives them: the view in an Activity
 * (300 x 400 px), real touch events through dispatchTouchEvent and the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class OverScrollViewTest {
    private static final int HEIGHT = 400;
    /**
     * Gives a scroll range of 1200 - 400 = 800 px for the plain content.
     */
    private static final int CONTENT_HEIGHT = 1200;
    private static final int ROWS = 60;

    /**
     * JUnit makes a new test instance per test, so every test gets a fresh Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private OverScrollView view;
    /**
     * Set only by showPlain; it stays null in the list and recycler tests.
     */
    private View content;
    /**
     * Shared by every event of one gesture; drag and the explicit DOWNs reset it so the next
     * events start a new gesture.
     */
    private long downTime;

    // A drag scrolls the content, a release flings it on the view's scroller.
    @Test
    public void dragScrollsPlainContentAndReleaseFlingsIt() {
        showPlain(null);
        // The moves land at 250, 200, 150 and 100, so the finger travels 200 px up and the content
        // takes all of it.
        drag(300, 100, 4);
        assertEquals(200, content.getScrollY());
        assertEquals(0, view.getScrollY());
        release(100);
        frames(5);
        assertTrue(content.getScrollY() > 200);
    }

    // scrollByContent keeps the content within 0..content height - view height.
    @Test
    public void dragKeepsPlainContentWithinItsBounds() {
        showPlain(null);
        // That is 1000 px up against an 800 px range, so the scroll is clamped at 800.
        drag(380, -620, 4);
        assertEquals(CONTENT_HEIGHT - HEIGHT, content.getScrollY());
        assertEquals(0, view.getScrollY());
        drag(-620, 380, 4);
        assertEquals(0, content.getScrollY());
        assertEquals(0, view.getScrollY());
    }

    // At the top a drag pulls the view with growing resistance, never past 80% of its
    // height, and a slow release springs back to 0.
    @Test
    public void edgeDragResistsAndSpringsBack() {
        showPlain(null);
        // One 40 px move; the first assertion needs the pull to be at most half of it.
        drag(0, 40, 1);
        int first = -view.getScrollY();
        touch(ACTION_MOVE, 80);
        int second = -view.getScrollY() - first;
        assertTrue(first > 0 && second > 0 && second < first && first <= 20);
        // These moves come with no frames between them, so they share one timestamp; they only
        // push the pull toward its cap.
        for (int y = 120; y < 2400; y += 40) {
            touch(ACTION_MOVE, y);
        }
        assertTrue(view.getScrollY() < 0 && -view.getScrollY() < HEIGHT * 0.8f);
        assertEquals(0, content.getScrollY());
        // Stilling the finger first makes the release slow, so the return to 0 is a spring-back
        // and not a fling.
        hold(2400);
        release(2400);
        frames(60);
        assertEquals(0, view.getScrollY());
    }

    // A drag back toward rest stops at exactly 0; the next moves scroll the content.
    @Test
    public void dragBackTowardRestStopsAtZero() {
        showPlain(null);
        drag(100, 200, 2);
        assertTrue(view.getScrollY() < -20);
        touch(ACTION_MOVE, 0);
        assertEquals(0, view.getScrollY());
        assertEquals(0, content.getScrollY());
        touch(ACTION_MOVE, -50);
        assertEquals(50, content.getScrollY());
        assertEquals(0, view.getScrollY());
    }

    // Flicked hard while pulled: toward rest the view returns to 0 and hands its speed to the
    // content; away from rest it flings further out and then returns to rest.
    @Test
    public void hardFlickAtEdgeFlingsAndReturnsToRest() {
        showPlain(null);
        drag(0, 600, 6);
        hold(600);
        // Moves of 40 px every 16 ms back toward rest, about 2500 px/s, so the release is a hard
        // flick toward 0.
        for (int y = 560; y >= 440; y -= 40) {
            frames(1);
            touch(ACTION_MOVE, y);
        }
        assertTrue(view.getScrollY() < 0);
        release(440);
        frames(30);
        assertEquals(0, view.getScrollY());
        // Content scrolled past 0 shows that speed left over from the view's return went on as a
        // content fling.
        assertTrue(content.getScrollY() > 0);

        // Resets the content so that the next pull starts at the top edge again.
        content.scrollTo(0, 0);
        // 56 px per frame away from rest; farthest then needs the fling to carry the view further
        // out than at the lift.
        drag(0, 280, 5);
        int atUp = view.getScrollY();
        release(280);
        assertTrue(farthest(40) < atUp);
        frames(60);
        assertEquals(0, view.getScrollY());

        // Caught again within 200 ms of that fling, the view stays under the finger.
        drag(0, 280, 5);
        release(280);
        frames(2);
        // The new down comes two frames after the release, while that fling still runs.
        drag(280, 300, 1);
        int held = view.getScrollY();
        hold(300);
        // Sixteen still frames, about 256 ms, with no spring-back while the finger is down.
        hold(300);
        assertEquals(held, view.getScrollY());
    }

    // A content fling that reaches the bottom hands its speed to an overscroll bounce.
    @Test
    public void contentFlingReachingEdgeBounces() {
        showPlain(null);
        // 100 px per frame up leaves the content at 300, and the release flings it toward the 800
        // end.
        drag(380, 80, 3);
        release(80);
        // A positive scrollY means the view went past the bottom edge once the content hit its
        // end.
        assertTrue(farthest(40) > 0);
        frames(60);
        assertEquals(0, view.getScrollY());
        assertEquals(CONTENT_HEIGHT - HEIGHT, content.getScrollY());
    }

    // Header and footer join the stack in child order; another one replaces the previous.
    @Test
    public void headerAndFooterReplaceThePreviousOne() {
        showPlain(null);
        View oldHeader = block(50);
        View oldFooter = block(70);
        View header = block(60);
        View footer = block(80);
        view.addHeader(oldHeader);
        view.addFooter(oldFooter);
        view.addHeader(header);
        view.addFooter(footer);
        // Runs the layout pass so that getTop gives the laid-out positions.
        shadowOf(getMainLooper()).idle();
        assertNull(oldHeader.getParent());
        assertNull(oldFooter.getParent());
        assertEquals(3, view.getChildCount());
        assertEquals(CONTENT_HEIGHT, header.getTop());
        // The header sits right under the 1200 px content, and the footer sits under the 60 px
        // header.
        assertEquals(CONTENT_HEIGHT + 60, footer.getTop());
    }

    // app:scrollMode="never" and setOverScrollMode(OVERSCROLL_NEVER) leave every touch to
    // the default ViewGroup handling; HEAD acts as ALL.
    @Test
    public void neverModeLeavesTouchesToTheViewGroup() {
        AttributeSet never = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scrollMode, "never").build();
        showPlain(never);
        downTime = SystemClock.uptimeMillis();
        // In never mode the down comes back unhandled, since the plain content does not take it
        // either.
        assertFalse(touch(ACTION_DOWN, 0));
        drag(0, 200, 4);
        assertEquals(0, view.getScrollY());

        view.setOverScrollMode(OverScrollView.OVERSCROLL_HEAD);
        drag(0, 200, 4);
        assertTrue(view.getScrollY() < 0);
        // Lets the HEAD pull spring back to 0 before the mode changes again.
        hold(200);
        release(200);
        frames(60);

        view.setOverScrollMode(OverScrollView.OVERSCROLL_NEVER);
        drag(0, 200, 4);
        assertEquals(0, view.getScrollY());
    }

    @Test
    public void listViewScrollsFlingsStopsAndBounces() {
        // Built in code with no attributes, so it runs in the default mode.
        OverScrollListView listView = new OverScrollListView(activity);
        String[] rows = new String[ROWS];
        for (int i = 0; i < ROWS; i++) {
            rows[i] = "row " + i;
        }
        ListView list = listView.getListView();
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        scrollFlingStopAndBounce(listView, list::getFirstVisiblePosition, () -> { });
    }

    @Test
    public void recyclerViewScrollsFlingsStopsAndBounces() {
        OverScrollRecycleView recycleView = new OverScrollRecycleView(activity);
        RecyclerView recycler = recycleView.getRecyclerView();
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView row = new TextView(activity);
                // Fixed 48 px rows fill a 400 px view many times over, so there is room to scroll.
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return ROWS;
            }
        });
        // The cast needs the host to have given the RecyclerView a LinearLayoutManager.
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        // Left settling, the RecyclerView would take the new touch from its parent.
        scrollFlingStopAndBounce(recycleView, layout::findFirstVisibleItemPosition,
                () -> assertEquals(RecyclerView.SCROLL_STATE_IDLE, recycler.getScrollState()));
    }

    /**
     * A drag scrolls the list; a flick flings it; a new touch stops that fling (then afterStop
     * checks the list); a fling toward the top makes the view bounce past its edge and come back
     * to 0.
     */
    private void scrollFlingStopAndBounce(OverScrollView host, IntSupplier firstRow, Runnable afterStop) {
        show(host);
        // 25 px per frame, then a hold, so the release brings no fling and any movement comes from
        // the drag alone.
        drag(300, 100, 8);
        hold(100);
        release(100);
        frames(2);
        assertTrue(firstRow.getAsInt() > 0);
        // The view stays at 0 because the list took the whole drag.
        assertEquals(0, view.getScrollY());

        drag(300, 100, 3);
        release(100);
        int atUp = firstRow.getAsInt();
        frames(10);
        // The last move alone adds at most two rows.
        assertTrue(firstRow.getAsInt() > atUp + 2);

        // A third flick, which the next down is meant to stop.
        drag(300, 100, 3);
        release(100);
        int atStop = firstRow.getAsInt();
        // A new downTime makes this down start a gesture of its own and not continue the previous
        // one.
        downTime = SystemClock.uptimeMillis();
        touch(ACTION_DOWN, 200);
        afterStop.run();
        frames(10);
        assertEquals(atStop, firstRow.getAsInt());
        // The up lands at the down's position with no motion, which ends the gesture without a new
        // fling.
        touch(ACTION_UP, 200);

        // 170 px per frame downward carries the list to row 0, so the rest of the fling pulls the
        // view below 0.
        drag(50, 390, 2);
        release(390);
        assertTrue(farthest(40) < 0);
        frames(60);
        assertEquals(0, view.getScrollY());
        assertEquals(0, firstRow.getAsInt());
    }

    private void showPlain(AttributeSet attrs) {
        // A null attrs gives the defaults; with the never set, it reads app:scrollMode.
        OverScrollView overScrollView = new OverScrollView(activity, attrs);
        content = block(CONTENT_HEIGHT);
        overScrollView.addView(content);
        show(overScrollView);
    }

    private void show(OverScrollView overScrollView) {
        view = overScrollView;
        // A fixed 300 x 400 size, so heights and clamps in the asserts are exact pixels.
        activity.setContentView(view, new ViewGroup.LayoutParams(300, HEIGHT));
        // Runs layout before any touch, so the views have their sizes when the events arrive.
        shadowOf(getMainLooper()).idle();
    }

    /** A plain view whose content is height px tall. */
    private View block(int height) {
        LinearLayout block = new LinearLayout(activity);
        // The inner view fixes the height, which sets the height of the wrapping LinearLayout.
        block.addView(new View(activity), new LinearLayout.LayoutParams(300, height));
        return block;
    }

    private boolean touch(int action, int y) {
        // x stays at 150, the middle of the 300 px width, and only y changes.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 150, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool after dispatch, since the event is not used
        // again.
        event.recycle();
        return handled;
    }

    /** Down at from, then moves to to in steps a frame apart; the finger stays down. */
    private void drag(int from, int to, int steps) {
        downTime = SystemClock.uptimeMillis();
        touch(ACTION_DOWN, from);
        for (int i = 1; i <= steps; i++) {
            frames(1);
            // Integer steps: 380 to -620 in 4 steps gives 130, -120, -370 and -620.
            touch(ACTION_MOVE, from + (to - from) * i / steps);
        }
    }

    /** Lifts the finger a frame after the last move: a flick. */
    private void release(int y) {
        // The up comes 16 ms after the last move at the same y, so the gesture's speed still
        // counts at release.
        frames(1);
        touch(ACTION_UP, y);
    }

    /** Holds the finger still at y long enough for its speed to fall to 0. */
    private void hold(int y) {
        // Eight frames, about 128 ms, at one y.
        for (int i = 0; i < 8; i++) {
            frames(1);
            touch(ACTION_MOVE, y);
        }
    }

    /** Runs frames as a draw pass would, computeScroll included. */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            // idleFor moves on the looper clock that SystemClock.uptimeMillis reads and runs any
            // posted work.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    /** The view's scrollY farthest from 0 over the next frames. */
    private int farthest(int count) {
        int farthest = 0;
        for (int i = 0; i < count; i++) {
            frames(1);
            // Keeps the signed value with the largest size; it stays 0 if the view never leaves
            // rest.
            if (Math.abs(view.getScrollY()) > Math.abs(farthest)) {
                farthest = view.getScrollY();
            }
        }
        return farthest;
    }
}
