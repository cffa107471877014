package com.minodex.lektz.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a picture fitted and centred in the view; two fingers zoom it (from the fitted size up to
 * the maximum zoom) around their focus, one finger pans it. The picture never leaves a gap at an
 * edge it overhangs, and stays centred along a side it does not fill.
 */
public class PinchZoomView extends ImageView {

	private final Matrix matrix = new Matrix();
	private float maxZoom = 3f;
	// zoom relative to the fitted size
	private float zoom = 1f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector panDetector;

	public PinchZoomView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
		panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				matrix.postTranslate(-distanceX, -distanceY);
				keepInView();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		panDetector.onTouchEvent(event);
		return true;
	}

	private RectF imageRect() {
		Drawable drawable = getDrawable();
		return new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	}

	// Back to zoom 1: the whole picture fitted and centred.
	private void fitImage() {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0)
			return;
		zoom = 1f;
		matrix.setRectToRect(imageRect(), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	private void keepInView() {
		if (getDrawable() == null)
			return;
		RectF shown = imageRect();
		matrix.mapRect(shown);
		matrix.postTranslate(edgeShift(shown.left, shown.right, getWidth()), edgeShift(shown.top, shown.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private float edgeShift(float start, float end, int size) {
		if (end - start <= size)
			return (size - start - end) / 2;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
