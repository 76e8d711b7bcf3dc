/*
 * Keeps its own Matrix and, after each move, sets it as the image matrix. One finger translates by
 * the change since the last recorded point. Two fingers scale about their midpoint by the ratio of
 * the current finger spacing to the previous one. The fields last and lastSpacing carry state from
 * event to event, so the down and pointer events must set them before moves use them.
 */
package com.m2m.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that the user can pinch to zoom and drag to pan, through its image matrix.
 */
public class TouchImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private float lastSpacing;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastSpacing = spacing(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Go on dragging with the finger that stays down.
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(stays), event.getY(stays));
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float spacing = spacing(event);
				// A zero spacing would make the ratio zero or infinite. For example, a spacing of
				// 200 after one of 100 gives a scale of 2.
				if (lastSpacing > 0 && spacing > 0) {
					float scale = spacing / lastSpacing;
					matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2,
							(event.getY(0) + event.getY(1)) / 2);
				}
				// This is stored even when scaling is skipped, so the next move scales relative to
				// this one.
				lastSpacing = spacing;
			} else {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				last.set(event.getX(), event.getY());
			}
			setImageMatrix(matrix);
			break;
		}
		// Claims every event so the view keeps getting the rest of the gesture.
		return true;
	}

	private static float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
