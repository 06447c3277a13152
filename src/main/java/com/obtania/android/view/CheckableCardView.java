/*
 * Card that implements Checkable by restyling one CheckedTextView found inside it and raising its
 * elevation while checked. onFinishInflate searches the inflated children for that text view and
 * remembers its default text colour, which setChecked restores on uncheck. The elevation changes
 * whether or not a text view was found.
 */
package com.obtania.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;

import com.obtania.android.R;

public class CheckableCardView extends CardView implements Checkable{
	
	public boolean checked;
	public float normalElevation;
	public float checkedElevation;
	public CheckedTextView checkedTextView;
	public int checkedColor;
	public int checkedTextColor;
	
	public CheckableCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.normalElevation = getResources().getDimension(R.dimen.card_view_default_elevation);
		this.checkedElevation = getResources().getDimension(R.dimen.card_view_checked_elevation);
		// Checked text takes this accent colour; unchecked text returns to the colour captured at
		// inflation.
		this.checkedColor = getResources().getColor(R.color.accent);
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}
	
	/**
	 * Depth-first search; within one group the loop stops at the first CheckedTextView, and the
	 * colour kept is the default of its colour state list, not a pressed or checked variant.
	 */
	public final void findCheckedTextView(ViewGroup layout){
		View child;
		int n = layout.getChildCount();
		for(int i = 0; i < n; i++){
			child = layout.getChildAt(i);
			if(child instanceof CheckedTextView){
				this.checkedTextView = (CheckedTextView)child;
				ColorStateList colorStateList = this.checkedTextView.getTextColors();
				this.checkedTextColor = colorStateList.getDefaultColor();
				break;
			}
			else if(child instanceof ViewGroup){
				this.findCheckedTextView((ViewGroup)child);
			}
		}
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		this.findCheckedTextView(this);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if(this.checkedTextView != null){
			if(checked){
				this.checkedTextView.setTypeface(null, Typeface.BOLD);
				this.checkedTextView.setTextColor(this.checkedColor);
			}
			else{
				this.checkedTextView.setTypeface(null, Typeface.NORMAL);
				this.checkedTextView.setTextColor(this.checkedTextColor);
			}
		}
		if(checked){
			setCardElevation(this.checkedElevation);
		}
		else{
			setCardElevation(this.normalElevation);
		}
	}

	@Override
	public void toggle() {
		boolean checked = !this.checked;
		this.setChecked(checked);
	}

}
