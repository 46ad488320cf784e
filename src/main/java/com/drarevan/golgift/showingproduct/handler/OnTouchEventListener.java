/*
 * Callback interface for passing a MotionEvent on to a listener.
 */
package com.drarevan.golgift.showingproduct.handler;

import android.view.MotionEvent;

public interface OnTouchEventListener {
    public void onTouchEvent(MotionEvent event);
}
