/*
 * Child-to-container callbacks: report overscroll velocity, and ask whether the container is
 * flinging.
 */
package com.raldatix.widget.overscroll;

public interface OverScrollListener
{
    public void overScroll(float velocity);

    public boolean isFling();
}
