/*
 * Forwards touch input from a GL surface view to native code through JetJniLib.onTouch. Each call
 * passes the masked action, the pointer id and coordinates truncated to int.
 */
package com.meldavex.jet;

import android.view.MotionEvent;

public class MainSurfaceView extends CustomGLSurfaceView implements ISurfaceViewEventHandler {
	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		// pointer index of the current action
		int pointer_index = (e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int pointer_count = e.getPointerCount();
		float x = e.getX(pointer_index);
		float y = e.getY(pointer_index);
		int pointer_id = e.getPointerId(pointer_index);
		// Example: a second finger going down gives getAction() 0x0105. The action masks to 5
		// (ACTION_POINTER_DOWN) and the pointer index shifts to 1.
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			// A move event carries every pointer, so each one is reported separately.
			for (int i = 0; i < pointer_count; i++) {
				pointer_id = e.getPointerId(i);
				JetJniLib.onTouch(e.getAction() & MotionEvent.ACTION_MASK, pointer_id,
						(int) e.getX(i), (int) e.getY(i));
			}
			break;
		default:
			JetJniLib.onTouch(e.getAction() & MotionEvent.ACTION_MASK, pointer_id, (int) x,
					(int) y);
			break;
		}
		return true;
	}

	public static void cppSetFrameRate(int fps) {}

	public static void cppSetFrameSkipFixed(int flg) {}
}
