/*
 * Classifies a touch sequence on a view as a horizontal swipe, a quick tap or a long press and
 * reports it to a ScreenTapListener, while passing every event on to a GestureDetector whose
 * return value becomes onTouch's. setSceenTapListener must be called before the first ACTION_UP
 * arrives, since the UP branch calls the listener without a null check.
 */
package com.d2.d2comicslite;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class CheckForClickTouchListener implements View.OnTouchListener {
	 ScreenTapListener _listener;
	 
	/**
	 * A tap must end within this many milliseconds of ACTION_DOWN, measured with event times.
	 */
	int MAX_TOUCH_DURATION = 200;
	
    private static final int TAP_THRESHOLD = 50;
    private static final int SIDE_TAP_THRESHOLD = 50;
    private static final int SWIPE_THRESHOLD = 100;
    private long _downTime = 0;
    private boolean _isEndTime = false;
    private float _downX = 0.0f;
    private float _downY = 0.0f;
    GestureDetector _gestureDetector;
    
    public CheckForClickTouchListener(GestureDetector gstureDetector)
    {
        _gestureDetector = gstureDetector;
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        float diffX = 0.0f;
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            	_downTime = motionEvent.getEventTime();
            	_downX = motionEvent.getX();
            	_downY = motionEvent.getY();
            	_isEndTime = false;
                break;
            case MotionEvent.ACTION_MOVE:
            	// Lock vertical movement to the down position
                motionEvent.setLocation(motionEvent.getX(),_downY);
            	break;
            case MotionEvent.ACTION_UP:
            	// Positive diffX means the finger moved right.
            	diffX = motionEvent.getX() - _downX;
            	
                // A swipe needs horizontal travel over 29% of the view width: on a 1000-pixel
                // view, diffX 300 gives onSwipeScreen(true, -1, 0), diffX -300 gives direction 1,
                // and 200 falls through to tap handling.
                if (view.getWidth() * 0.29f < diffX)
                {                	                    
                    _listener.onSwipeScreen(true, -1, 0);
                    _listener.onHideMenu();
                }
                else if (view.getWidth() * 0.29f < -diffX)
                {
                	_listener.onSwipeScreen(true, 1, 0);
                    _listener.onHideMenu();
                }
                else
                {
                    _listener.onSwipeScreen(false, 0, 0);
                	// After reporting no swipe, a touch shorter than MAX_TOUCH_DURATION is a tap
                	// at the lift position; a longer one hides the menu instead.
                	if( motionEvent.getEventTime() - _downTime < MAX_TOUCH_DURATION )
                	{
                		_listener.onTapScreeen((int)motionEvent.getX(), (int)motionEvent.getY());
                	}
                    else
                    {
                    	_listener.onHideMenu();
                    	_listener.onSwipeScreen(false, 0, 0);
                    }
                }

                break;
        }

        return _gestureDetector.onTouchEvent(motionEvent);
    }
    
	public void setSceenTapListener(ScreenTapListener listener)
	{
		this._listener = listener;
	}	
}
