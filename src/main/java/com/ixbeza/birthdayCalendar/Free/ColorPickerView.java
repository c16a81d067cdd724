package com.ixbeza.birthdayCalendar.Free;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour field of ColorPickerDialog: a saturation/value square for the current hue, a hue bar to
 * its right and, only while the alpha slider is visible, an alpha bar below both. A touch that
 * starts in one of them sets that part of the colour until the finger is lifted.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * Which part a touch went down in; it is kept until the next ACTION_DOWN.
	 */
	private static final int SQUARE = 0, HUE = 1, ALPHA = 2;
	private static final int[] HUE_COLORS = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
			Color.BLUE, Color.MAGENTA, Color.RED };

	private final float barSize, gap, density;
	private final float[] hsv = new float[3];
	private int alpha = 0xff;
	private boolean alphaSliderVisible = false;
	private int tracking = SQUARE;
	private final RectF square = new RectF(), hueBar = new RectF(), alphaBar = new RectF();
	private final Paint paint = new Paint(), marker = new Paint();
	private OnColorChangedListener listener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		barSize = 30 * density;
		gap = 10 * density;
		marker.setStyle(Paint.Style.STROKE);
		marker.setAntiAlias(true);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);
		invalidate();
	}

	/** The picked colour; opaque while the alpha slider is hidden. */
	public int getColor() {
		// The alpha stays stored while the slider is hidden, so showing the slider again brings it
		// back.
		return Color.HSVToColor(alphaSliderVisible ? alpha : 0xff, hsv);
	}

	public void setAlphaSliderVisible(boolean visible) {
		alphaSliderVisible = visible;
		invalidate();
	}

	private void updateRects() {
		// The alpha bar takes barSize plus gap from the bottom only while visible. At density 1
		// and width 300, the square spans 0..260 and the hue bar spans 270..300.
		float bottom = getHeight() - (alphaSliderVisible ? barSize + gap : 0);
		square.set(0, 0, getWidth() - barSize - gap, bottom);
		hueBar.set(getWidth() - barSize, 0, getWidth(), bottom);
		alphaBar.set(0, getHeight() - barSize, getWidth(), getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		updateRects();
		// White to the pure hue from left to right, then black rising from the top to the bottom:
		// the point (saturation, 1 - value) shows exactly that colour.
		int hueColor = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
		paint.setShader(new LinearGradient(square.left, 0, square.right, 0, Color.WHITE, hueColor, TileMode.CLAMP));
		canvas.drawRect(square, paint);
		paint.setShader(new LinearGradient(0, square.top, 0, square.bottom, Color.TRANSPARENT, Color.BLACK, TileMode.CLAMP));
		canvas.drawRect(square, paint);
		paint.setShader(new LinearGradient(0, hueBar.top, 0, hueBar.bottom, HUE_COLORS, null, TileMode.CLAMP));
		canvas.drawRect(hueBar, paint);
		if (alphaSliderVisible) {
			int opaque = Color.HSVToColor(hsv);
			paint.setShader(new LinearGradient(alphaBar.left, 0, alphaBar.right, 0, opaque & 0x00ffffff, opaque, TileMode.CLAMP));
			canvas.drawRect(alphaBar, paint);
		}
		// Each marker is drawn black and then thinner in white, so it shows on any colour.
		float hueY = hueBar.top + hsv[0] / 360f * hueBar.height();
		// Alpha 0 puts the marker at the left end and 255 at the right end.
		float alphaX = alphaBar.left + alpha / 255f * alphaBar.width();
		for (int color : new int[] { Color.BLACK, Color.WHITE }) {
			marker.setColor(color);
			marker.setStrokeWidth((color == Color.BLACK ? 3 : 1) * density);
			canvas.drawCircle(square.left + hsv[1] * square.width(), square.top + (1 - hsv[2]) * square.height(), 5 * density, marker);
			canvas.drawRect(hueBar.left, hueY - 2 * density, hueBar.right, hueY + 2 * density, marker);
			if (alphaSliderVisible)
				canvas.drawRect(alphaX - 2 * density, alphaBar.top, alphaX + 2 * density, alphaBar.bottom, marker);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		updateRects();
		float x = event.getX(), y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Each boundary lies halfway across the gap, so a touch in a gap goes to the nearer
			// part. Alpha is tested first, so the alpha bar also wins below the hue bar.
			if (alphaSliderVisible && y > square.bottom + gap / 2)
				tracking = ALPHA;
			else if (x > square.right + gap / 2)
				tracking = HUE;
			else
				tracking = SQUARE;
		}
		// Move events keep the part chosen on ACTION_DOWN, even after the finger leaves it.
		if (tracking == HUE) {
			// The top of the bar gives hue 0 and the bottom gives 360, the same red.
			hsv[0] = 360f * fraction(y, hueBar.top, hueBar.bottom);
		} else if (tracking == ALPHA) {
			// For example, a touch at the middle gives 255 * 0.5 = 127.5, which rounds to 128.
			alpha = Math.round(255 * fraction(x, alphaBar.left, alphaBar.right));
		} else {
			hsv[1] = fraction(x, square.left, square.right);
			// The top of the square is value 1 and the bottom is 0, as drawn.
			hsv[2] = 1 - fraction(y, square.top, square.bottom);
		}
		invalidate();
		if (listener != null)
			listener.onColorChanged(getColor());
		return true;
	}

	private static float fraction(float position, float start, float end) {
		// The result is clamped to 0..1, so a drag past a part stops at its edge.
		return Math.max(0f, Math.min(1f, (position - start) / (end - start)));
	}
}
