/*
 * Handles one touch event and returns a boolean, in the manner of Android touch handlers.
 */
package com.prisario.photoeditor.photoeditor.view.doodle.api;

import android.view.MotionEvent;

public interface DoodleTouchListener {
	boolean onTouchEvent(MotionEvent motionEvent);
}
