/*
 * Button whose text is drawn turned a quarter turn. A bottom vertical gravity is swapped for top
 * gravity and selects clockwise drawing; any other gravity draws counter-clockwise. Measuring
 * swaps width and height so the layout reserves room for the turned text.
 */
package com.obtania.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class VerticalButton extends Button {
	public final boolean rotated;

/**
 * COSTRUTTORE
 * @param context contesto attivita
 * @param attrs Attributi
 */
	public VerticalButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		int gravity = this.getGravity();
		if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			this.setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			this.rotated = true;
		} else {
			this.rotated = false;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		TextPaint textPaint = this.getPaint();
		textPaint.setColor(this.getCurrentTextColor());
		textPaint.drawableState = this.getDrawableState();
		canvas.save();
		if (this.rotated) {
			canvas.translate(this.getWidth(), 0);
			canvas.rotate(90);
		} else {
			canvas.translate(0, this.getHeight());
			canvas.rotate(-90);
		}
		int paddingTop = 0;
		try {
			paddingTop = this.getExtendedPaddingTop();
		} catch (Exception e) {
			// in caso di errore il padding resta 0
		}
		// These offsets apply in the rotated frame, so the left padding runs along the button's
		// height.
		canvas.translate(this.getCompoundPaddingLeft(), paddingTop);
		if (this.getLayout() != null) {
			this.getLayout().draw(canvas);
		} 
		canvas.restore();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are passed swapped and the result is swapped back, so a tall, narrow slot
		// measures the text as if it were wide.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		this.setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
	}
}
