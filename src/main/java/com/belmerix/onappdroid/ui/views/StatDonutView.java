/*
 * Draws a percentage as a pie chart. An active-colour wedge starts at the top and runs clockwise;
 * an inactive-colour wedge covers the rest. A centre circle in the hole colour sits on top, and
 * the percentage text is centred inside it. Hole radius (default 50), text size (default 16) and
 * hole colour (default transparent) come from XML attributes. Every setter stores its value and
 * calls invalidate, so the next onDraw uses it.
 */
package com.belmerix.onappdroid.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.belmerix.onappdroid.R;

public class StatDonutView extends View {

	private RectF mRect;
	private Paint mPaint;
	private float mCenterCircleRadius;
	private int mBackgroundColor;
	private int mPercentage = 0;
	private float mCenterTextSize;
	/**
	 * Starts as "0%" to match the initial percentage.
	 */
	private String mPercentageText = mPercentage + "%";
	private int mActiveColor = getResources().getColor(R.color.dash_pie_active);
	private int mInactiveColor = getResources().getColor(R.color.dash_pie_inactive);

	public StatDonutView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Draw on a software layer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.StatDonutView, 0, 0);
		mCenterCircleRadius = styledAttrs.getDimension(R.styleable.StatDonutView_holeRadius, 50);
		mCenterTextSize = styledAttrs.getDimension(R.styleable.StatDonutView_percentTextSize, 16);
		mBackgroundColor = styledAttrs.getColor(R.styleable.StatDonutView_holeColor, Color.TRANSPARENT);
		styledAttrs.recycle();

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		// The view has no size yet when constructed, so onDraw resets this rectangle to the
		// current bounds before each use.
		mRect = new RectF(0, 0, getWidth(), getHeight());
		setWillNotDraw(false);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes width and height straight from the layout params and ignores the measure specs.
		// The layout must therefore give fixed sizes.
		setMeasuredDimension(this.getLayoutParams().width, this.getLayoutParams().height);
	}

	public void setPercentageText(String percentageText) {
		this.mPercentageText = percentageText;
		invalidate();
	}

	public void setPercentage(int percentage) {
		this.mPercentage = percentage;
		// Resets the label to the number with a percent sign. Calling setPercentageText afterwards
		// replaces it with custom text.
		setPercentageText(percentage + "%");
		invalidate();
	}

	public void setActiveColor(int activeColor) {
		this.mActiveColor = activeColor;
		invalidate();
	}

	public void setInactiveColor(int inactiveColor) {
		this.mInactiveColor = inactiveColor;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mRect.set(0, 0, getWidth(), getHeight());
		// Converts the percentage to whole degrees by truncation, e.g. 33 becomes 118 (118.8
		// truncated) and 25 becomes 90.
		int filledUpPercentage = (int) (360 * (mPercentage / 100.0));
		// The grey wedge begins where the filled one ends, measured from 270 (the top). For 10%:
		// 36 + 270 = 306. For 25%: 90 - 90 = 0.
		int startOfUnfilledPercentage = filledUpPercentage < 90 ? filledUpPercentage + 270 : filledUpPercentage - 90;
		int lengthOfUnfilledPercentage = 360 - filledUpPercentage;

		mPaint.setColor(mActiveColor);
		canvas.drawArc(mRect, 270, filledUpPercentage, true, mPaint);
		// At 100% nothing is left, so the second arc is skipped.
		if (lengthOfUnfilledPercentage > 0) {
			mPaint.setColor(mInactiveColor);
			canvas.drawArc(mRect, startOfUnfilledPercentage, lengthOfUnfilledPercentage, true, mPaint);
		}

		mPaint.setColor(mBackgroundColor);
		canvas.drawCircle(mRect.centerX(), mRect.centerY(), mCenterCircleRadius, mPaint);
		mPaint.setXfermode(null);

		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(getResources().getColor(android.R.color.black));
		mPaint.setTextSize(mCenterTextSize);
		// The ascent is negative, so subtracting it shifts the baseline down by half the text
		// height, which centres the text vertically on the view.
		canvas.drawText(mPercentageText, getWidth() / 2, ((getHeight() - mPaint.ascent()) / 2), mPaint);
	}

}
