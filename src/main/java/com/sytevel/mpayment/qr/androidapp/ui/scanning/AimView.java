package com.sytevel.mpayment.qr.androidapp.ui.scanning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Overlay drawn over the camera preview: a square aiming frame centred in the preview rectangle,
 * red when the scanner was started after an error, otherwise white.
 */
public class AimView extends View {

	private final Paint paint = new Paint();
	private Rect previewRect;

	public AimView(Context context, boolean error) {
		super(context);
		paint.setColor(error ? Color.RED : Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		// The width is in pixels, not dp, so the line looks thinner on denser screens.
		paint.setStrokeWidth(4);
		paint.setAntiAlias(true);
	}

	/**
	 * Null clears the frame: onDraw then draws nothing. invalidate() makes the new rect show at
	 * once.
	 */
	public void SetPreviewRect(Rect rect) {
		previewRect = rect;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (previewRect == null) {
			return;
		}
		// The frame takes two thirds of the shorter side of the preview.
		int side = Math.min(previewRect.width(), previewRect.height()) * 2 / 3;
		int left = previewRect.centerX() - side / 2;
		int top = previewRect.centerY() - side / 2;
		canvas.drawRect(left, top, left + side, top + side, paint);
	}
}
