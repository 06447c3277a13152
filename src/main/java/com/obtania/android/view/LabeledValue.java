/*
 * Builds a label and value pair in code. init reads the custom attributes, chooses the
 * orientation, then creates and adds a small label TextView followed by a large value TextView.
 * Each constructor goes through init, so both child views exist as soon as construction ends and
 * setLabel and setValue can be called any time after.
 */
package com.obtania.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.android.R;

public class LabeledValue extends LinearLayout {

	public TextView labelView, valueView;
	public String label, value, orientation;
	public float labelMargin, valueMargin;
	public int labelColor;

	/**
	 * Without attributes the views take the default margins and colour, with no label or value.
	 */
	public LabeledValue(Context context) {
		super(context);
		this.init(context, null);
	}

	public LabeledValue(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public LabeledValue(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}

	public final void init(Context context, AttributeSet attrs){
		this.setGravity(android.view.Gravity.CENTER); // default value

		// The numeric indices below are positions in the R.styleable.LabeledValue array and must
		// follow its order.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LabeledValue, 0, 0);
		Resources resources = context.getResources();
		float defaultLabelMarginBottom = resources.getDimension(R.dimen.recording_detail_fragment_secondary_row_header_body_interspacing); 
		float defaultMarginTop = resources.getDimension(R.dimen.recording_detail_fragment_secondary_row_margin_vertical);
		int defaultLabelColor = resources.getColor(R.color.track_training_recording_detail_layout_label_color);
		try {
			// Missing attributes give null for label, value and orientation; the dimension and
			// colour defaults come from the resources read above.
			this.label = typedArray.getString(1);
			this.value = typedArray.getString(4);
			this.labelMargin = typedArray.getDimension(0, defaultLabelMarginBottom);
			this.valueMargin = typedArray.getDimension(5, defaultMarginTop);	
			this.labelColor = typedArray.getColor(2, defaultLabelColor);
			this.orientation = typedArray.getString(3);
			
			// Any orientation other than the exact string horizontal, including a missing one,
			// gives a vertical layout.
			if("horizontal".equals(this.orientation))
				this.setOrientation(HORIZONTAL);
			else
				this.setOrientation(VERTICAL);
			
		} finally {
			// Recycled in finally so the typed array is returned even if a read throws.
			typedArray.recycle();
		}

		this.labelView = new TextView(context); 
		LinearLayout.LayoutParams paramsLabel = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsLabel.bottomMargin = (int)this.labelMargin;
		// The label gets the value margin above it and the label margin below it; the casts
		// truncate both margins to whole pixels.
		paramsLabel.topMargin = (int)this.valueMargin;		
		this.labelView.setLayoutParams(paramsLabel);	
		this.labelView.setTextAppearance(context,android.R.style.TextAppearance_Small);
		this.labelView.setGravity(android.view.Gravity.CENTER);
		// Set after setTextAppearance, which would otherwise replace this colour with the small
		// style's own.
		this.labelView.setTextColor(labelColor);
		this.labelView.setText(this.label);
		this.addView(this.labelView);

		this.valueView = new TextView(context);
		LinearLayout.LayoutParams paramsValue = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsValue.bottomMargin = (int)this.valueMargin;
		this.valueView.setLayoutParams(paramsValue);
		this.valueView.setGravity(android.view.Gravity.CENTER);
		this.valueView.setTextAppearance(context,android.R.style.TextAppearance_Large);
		this.valueView.setText(this.value);
		this.addView(valueView);
	}

	/**
	 * Updates only the visible text; the label field keeps the value read from the attributes.
	 */
	public void setLabel(String label){
		this.labelView.setText(label);
	}

	public void setValue(String value){
		this.valueView.setText(value);
	}
}
