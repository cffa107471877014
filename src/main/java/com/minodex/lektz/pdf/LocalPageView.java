package com.minodex.lektz.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.artifex.mupdf.fitz.Link;
import com.artifex.mupdf.fitz.Quad;
import com.minodex.lektz.activity.LocalPDFReader;

/**
 * Shows one rendered page of LocalPDFReader. The reader pans and pinch-zooms it by writing scale
 * and the static offsets; the view draws the bitmap at scale / baseScale (the zoom it was rendered
 * at), keeps it within its edges and marks search hits. Its size is reported to the reader, which
 * lays out and renders the document for it.
 */
public class LocalPageView extends View
{
	public static int offsetX;
	public static int offsetY;
	public static int scaledWidth;
	public static int scaledHeight;
	public static Scroller scroller;

	public Bitmap bitmap;
	public float scale = 1;
	public float minScale = 1;
	public float maxScale = 4;
	public float baseScale = 1;

	private LocalPDFReader actionListener;
	private Quad[] searchHits;
	private boolean error;
	private final RectF pageRect = new RectF();
	private final Path hitPath = new Path();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint hitPaint = new Paint();
	private final Paint errorPaint = new Paint();

	public LocalPageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The position fields are static, so a new view starts again from the top-left.
		scroller = new Scroller(context);
		offsetX = 0;
		offsetY = 0;
		hitPaint.setColor(Color.argb(96, 255, 160, 0));
		errorPaint.setColor(Color.RED);
		errorPaint.setStrokeWidth(4);
	}

	public void setActionListener(LocalPDFReader actionListener)
	{
		this.actionListener = actionListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		actionListener.onViewSizeChanged(w, h);
	}

	/**
	 * Shows a newly rendered page. Links are not followed in this reader. Search hits are in view
	 * coordinates at zoom 1. A reset or another zoom shows the page at its rendered size; otherwise
	 * the pinch scale stays and the page starts at its top.
	 */
	public void setBitmap(Bitmap bitmap, float zoom, boolean resetView, Link[] links, Quad[] searchHits)
	{
		if (resetView || zoom != baseScale) {
			scale = zoom;
			offsetX = 0;
		}
		offsetY = 0;
		baseScale = zoom;
		this.bitmap = bitmap;
		this.searchHits = searchHits;
		error = false;
		scaledWidth = (int) (bitmap.getWidth() * scale / baseScale);
		scaledHeight = (int) (bitmap.getHeight() * scale / baseScale);
		invalidate();
	}

	/** The page could not be drawn: the view is crossed out. */
	public void setError()
	{
		bitmap = null;
		searchHits = null;
		error = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (bitmap == null) {
			if (error) {
				canvas.drawLine(0, 0, getWidth(), getHeight(), errorPaint);
				canvas.drawLine(getWidth(), 0, 0, getHeight(), errorPaint);
			}
			return;
		}
		// A page smaller than the view is centred; a larger one scrolls only up to its edges.
		offsetX = scaledWidth < getWidth() ? (scaledWidth - getWidth()) / 2 : Math.max(0, Math.min(offsetX, scaledWidth - getWidth()));
		offsetY = scaledHeight < getHeight() ? (scaledHeight - getHeight()) / 2 : Math.max(0, Math.min(offsetY, scaledHeight - getHeight()));
		canvas.save();
		canvas.translate(-offsetX, -offsetY);
		canvas.scale(scale, scale);
		pageRect.set(0, 0, bitmap.getWidth() / baseScale, bitmap.getHeight() / baseScale);
		canvas.drawBitmap(bitmap, null, pageRect, bitmapPaint);
		if (searchHits != null) {
			for (Quad hit : searchHits) {
				hitPath.reset();
				hitPath.moveTo(hit.ul_x, hit.ul_y);
				hitPath.lineTo(hit.ur_x, hit.ur_y);
				hitPath.lineTo(hit.lr_x, hit.lr_y);
				hitPath.lineTo(hit.ll_x, hit.ll_y);
				hitPath.close();
				canvas.drawPath(hitPath, hitPaint);
			}
		}
		canvas.restore();
	}
}
