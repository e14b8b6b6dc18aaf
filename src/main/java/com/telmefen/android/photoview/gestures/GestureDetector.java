/*
 * Detects touch gestures from MotionEvents and reports them to an OnGestureListener.
 */
package com.telmefen.android.photoview.gestures;

import android.view.MotionEvent;

/**
 * 手势监听接口
 */
public interface GestureDetector {

	boolean isScaling();

	boolean onTouchEvent(MotionEvent ev);

	void setOnGestureListener(OnGestureListener listener);

}
