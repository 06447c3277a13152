/*
 * Row that shows its checked state by restyling one of its own TextView children and tinting its
 * background. onFinishInflate records that text view's size in pixels and its default colour so
 * setChecked can return to them. The background is set on every call, even when no text view was
 * found.
 */
package com.obtania.android.view;

import android.util.TypedValue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CheckableLinearLayout extends LinearLayout implements Checkable{

	public boolean checked;
	public TextView textView;
	public int textColor;
	public float textSize;
	
	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		int n = this.getChildCount();
		View child;
		// Only direct children are scanned, and there is no break, so the last TextView child is
		// the one used; a Button or CheckedTextView also counts, being a TextView.
		for(int i = 0; i < n; i++){
			child = this.getChildAt(i);
			if(child instanceof TextView){
				this.textView = (TextView) child;
				this.textSize = this.textView.getTextSize();
				ColorStateList colorStateList = this.textView.getTextColors();
				int defaultColor = colorStateList.getDefaultColor();
				this.textColor = defaultColor;
			}
		}
	}
	

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if(this.textView != null){
			if(checked){
				this.textView.setTypeface(null, Typeface.BOLD);
				this.textView.setTextColor(Color.WHITE);
				// Checked text is 1.2 times the stored size: 20 becomes 24, in pixels.
				this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize * 1.2f);
				this.setBackgroundColor(Color.rgb(255, 164, 64));
			}
			else{
				this.textView.setTypeface(null, Typeface.NORMAL);
				this.textView.setTextColor(this.textColor);
				this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
				this.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		if(checked)
			this.setBackgroundColor(Color.rgb(255, 164, 64));
		else
			this.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void toggle() {
		// Goes through setChecked so the styling always follows the flag.
		boolean checked = !this.checked;
		this.setChecked(checked);
	}

}
