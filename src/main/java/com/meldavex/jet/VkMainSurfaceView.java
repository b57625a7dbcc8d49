/*
 * Draws on a SurfaceView and forwards touch input to the engine through JetJniLib. Surface
 * lifecycle callbacks coordinate with the render loop through the shared RenderThread flags.
 * context and renderState are not set by the constructor and must be assigned before any callback
 * runs.
 */
package com.meldavex.jet;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.net.RenderThread;

import unnamed.SurfaceEventHandler;

public class VkMainSurfaceView extends SurfaceView implements SurfaceHolder.Callback, ISurfaceViewEventHandler {

	public Context context;
	public RenderThread renderState;
	public int orientation;
	public int surfaceWidth;
	public int surfaceHeight;
	public static PerFrameProcessCallback m_frameCallback = null;
	public static SurfaceEventHandler eventHandler = null;

	public VkMainSurfaceView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gamepad motion is offered first and, when handled, never reaches the touch path.
		if(GamePadListener.handleMotionEvent(event)) return true;
		
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// The pointer index comes from the action bits and picks the pointer that went down or up.
		int index = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pointer_count = event.getPointerCount();
		float local_x = event.getX(index);
		float local_y = event.getY(index);
		int touch_id = event.getPointerId(index);
		int historyTouchCount = event.getHistorySize();
		
		int sdkVersion = Build.VERSION.SDK_INT;
		long event_time;

		// Timestamps are in nanoseconds; before API 34, milliseconds are scaled, so 12 ms becomes
		// 12000000 ns.
		if(sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android14
			event_time = event.getEventTimeNanos();
		} else {
			event_time = event.getEventTime() * 1000000L; // ミリ秒を nsec へ
		}

		switch(action) {
		// On down, onTouch goes before the history record; on up and other actions, the history
		// record goes first.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			JetJniLib.onTouch(action, touch_id, (int)local_x, (int)local_y);
			JetJniLib.HistoricalTouchEvent(action, touch_id, (int)local_x, (int)local_y, event_time);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		default:
			JetJniLib.HistoricalTouchEvent(action, touch_id, (int)local_x, (int)local_y, event_time);
			JetJniLib.onTouch(action, touch_id, (int)local_x, (int)local_y);
			break;
		case MotionEvent.ACTION_MOVE:
			// For each pointer, all batched history samples are sent, then the current position: 2
			// pointers with 3 history samples give 8 history calls and 2 onTouch calls.
			for (int i = 0; i < pointer_count; i++) {

				for(int j=0; j < historyTouchCount; j++) {
					long historical_time;
					if(sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android14
						historical_time = event.getHistoricalEventTimeNanos(j);
					} else {
						historical_time = event.getHistoricalEventTime(j) * 1000000L; // ミリ秒を nsec へ
					}

					// 履歴のイベント保存
					JetJniLib.HistoricalTouchEvent(
							action,
							event.getPointerId(i),
							(int) event.getHistoricalX(i, j),
							(int) event.getHistoricalY(i, j),
							historical_time
							);
				}
				int pointId = event.getPointerId(i);
                int touchX = (int)(event.getX(i));
                int touchY = (int)(event.getY(i));

                // 現在のイベント保存
				JetJniLib.onTouch(action, pointId, touchX, touchY);
				JetJniLib.HistoricalTouchEvent(action, pointId, touchX, touchY, event_time);
			}
			break;
		}
		// Every event is consumed, so none reaches views below.
		return true;
	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		//画面の角度が変わった時は一度サスペンドにしてから再開して貰う
		boolean isOrientaionChanged = false;
		// Any change of size counts, as does the first size after creation or destruction, since
		// both leave the sizes at 0.
		if( (surfaceWidth == 0 || surfaceHeight == 0) || (surfaceWidth != width || surfaceHeight != height) ) {
			isOrientaionChanged = true;
		}
		
		if(isOrientaionChanged == true) {
			// 向きが変わった時にサスペンドさせる
			renderState.windowReady = false;
			renderState.idle = false;

			try {
				// 描画側が止まるまで待つ
				// A paused loop waits on its lock and does not step: it is stopped already.
				while (renderState.idle == false && renderState.pausedState == false) {
					Thread.sleep(1);
				}
			} catch(InterruptedException ie) {
			}
			
			// The surface is set and resized while the loop is stopped; only then is rendering
			// re-enabled.
			JetJniLib.setSurface(holder.getSurface());
			JetJniLib.resize(width, height);
			
			//::vkRenderを再び動かすフラグ
			renderState.windowReady = true;
			
			surfaceWidth = width;
			surfaceHeight = height;

            // Safe-area insets are refreshed after each resize, so the engine sees insets that
            // match the new size.
            PlatformUtility.updateSafeAreaInsets();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		renderState.surfaceReady = true;	// サーフェスが使用可能になった
		Configuration config = context.getResources().getConfiguration();
		this.orientation = config.orientation;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		renderState.surfaceReady = false;
		renderState.windowReady = false;
		// Zeroing the size makes the next surfaceChanged always run the full stop, resize and
		// restart path.
		surfaceWidth = 0;
		surfaceHeight = 0;
	}
}
