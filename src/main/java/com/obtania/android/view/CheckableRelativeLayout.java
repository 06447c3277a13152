/*
 * Relative layout that marks itself checked by making one nested TextView bold, white and larger
 * on an orange background. When unchecked it restores the captured size and default colour on a
 * transparent background. Both background changes happen only when a text view was found.
 */
package com.obtania.android.view;

import android.util.TypedValue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable{

	public boolean checked;
	public TextView textView;
	public int textColor;
	public float textSize;
	
	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		findTextView(this);
	}
	
	/**
	 * Searches nested groups too and never breaks, so the last TextView in depth-first order wins;
	 * its size is stored in pixels to match the COMPLEX_UNIT_PX calls in setChecked.
	 */
	public final void findTextView(ViewGroup layout){
        View child;
        int n = layout.getChildCount();
        for(int i = 0; i < n; i++){
            child = layout.getChildAt(i);
            if (child instanceof TextView){
                this.textView = (TextView) child;
                this.textSize = this.textView.getTextSize();
                ColorStateList colorStateList = this.textView.getTextColors();
                this.textColor = colorStateList.getDefaultColor();
            }
            else if(child instanceof ViewGroup){
                findTextView((ViewGroup)child);
            }
        }
    }

	@Override
	public void setChecked(boolean checked) {
		// The flag is stored before any styling, so isChecked reports the new state even when no
		// text view exists.
		this.checked = checked;
		if(this.textView != null){
			if(checked){
				this.textView.setTypeface(null, Typeface.BOLD);
				this.textView.setTextColor(Color.WHITE);
				// Checked text is 1.1 times the stored size: 20 becomes 22, in pixels.
				this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize  * 1.1f);
				this.setBackgroundColor(Color.rgb(255, 164, 64));
			}
			else{
				this.textView.setTypeface(null, Typeface.NORMAL);
				this.textView.setTextColor(this.textColor);
				this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
				this.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	@Override
	public void toggle() {
		boolean checked = !this.checked;
		this.setChecked(checked);
	}

}
