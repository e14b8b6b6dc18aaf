/*
 * Receives drag offsets, fling start and velocity, and scale factor with focus.
 */
package com.telmefen.android.photoview.gestures;

/**
 * 多点触控接口
 */
public interface OnGestureListener {

	void onDrag(float dx, float dy);

	void onFling(float startX, float startY, float velocityX, float velocityY);

	void onScale(float scaleFactor, float focusX, float focusY);
}
