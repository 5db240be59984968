/*
 * Callbacks a reader view uses to report taps, swipes and menu hiding.
 */
package com.d2.d2comicslite;

public interface ScreenTapListener {
    public void onHideMenu();
    public void onSwipeScreen(boolean flag, int _x0, int _position);
    public void onTapScreeen(int _x, int _y);
}
