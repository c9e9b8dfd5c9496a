package com.galnedor.P2PCam264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one picture at a time, scaled into the view. WriteIn may be called from any thread.
 */
public class SingleMonitor extends View {
	protected volatile Bitmap mBitmap;
	private final Rect mRect = new Rect();

	public SingleMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** buffer holds width x height pixels, 3 bytes each in the order R, G, B, as FilePlayer hands them. */
	public void WriteIn(byte[] buffer, int width, int height) {
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++)
			colors[i] = Color.rgb(buffer[i * 3] & 0xff, buffer[i * 3 + 1] & 0xff, buffer[i * 3 + 2] & 0xff);
		mBitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bmp = mBitmap;
		if (bmp != null) {
			mRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(bmp, null, mRect, null);
		}
	}
}
