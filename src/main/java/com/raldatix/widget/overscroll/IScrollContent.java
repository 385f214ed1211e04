/*
 * Operations a scrollable child exposes so an enclosing overscroll container can move, fling,
 * edge-test and stop it.
 */
package com.raldatix.widget.overscroll;

public interface IScrollContent
{

    public void scrollBy(int x, int y);

    public boolean fling(float velocityx, float velocityy);

    public boolean reachTop();

    public boolean reachBottom();

    public boolean canScroll(float velocityx, float velocityy);

    public void stopFling();

}
