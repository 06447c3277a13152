/*
 * Shrinks a single line of text so it fits the view's width, working in pixels. When the text, the
 * measured width or the width changes, fitTextToWidth measures the text with a private copy of the
 * view's paint at the maximum size. Only if the text is too wide does it run a recursive binary
 * search between zero and that maximum, then clamp the result to the minimum size. The maximum is
 * the text size the view had when it was built, and the search stops once its range is narrower
 * than the precision.
 */
package com.obtania.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutofitTextView extends TextView{

	/**
	 * Scratch paint used only for measuring, so trying sizes never changes the paint the view
	 * draws with.
	 */
	public Paint paint;
    public float minTextSize;
    public float maxTextSize;
    public float precision;
    
    public AutofitTextView(Context context) {
		super(context);

		this.initDefaults();
	}
    
    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initDefaults();
    }
    
/**
 * Dimensione minima di testo
 * @return
 */
    public float getMinTextSize() {
        return this.minTextSize;
    }

/**
 * Dimensione massima di testo
 * @return
 */
    public float getMaxTextSize() {
        return this.maxTextSize;
    }

/**
 * Precisione utilizzata durante l'auto-scaling
 * @return
 */
    public float getPrecision() {
        return this.precision;
    }

    public final void initDefaults() {
        this.minTextSize = 8.0F;
        // Captured once, in pixels; later setTextSize calls made by the fitting do not move this
        // ceiling.
        this.maxTextSize = this.getTextSize();
        this.precision = 0.5F;
        this.paint = new Paint();
    }
    
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        this.fitTextToWidth(this.getText().toString(), width);
    }

    public final void fitTextToWidth(String text, int width) {
        // getWidth() is 0 until the view is laid out, so calls made before layout return here
        // without touching paint.
        if(width > 0) {
            Context context = this.getContext();
            Resources resources = Resources.getSystem();
            width -= this.getPaddingLeft() + this.getPaddingRight();
            float maxSize;
            float textSize = maxSize = this.maxTextSize;
            float availableWidth = (float)width;
            if(context != null) {
                resources = context.getResources();
            }

            this.paint.set(this.getPaint());
            this.paint.setTextSize(maxSize);
            // Text that already fits keeps the maximum size; the search result is only raised to
            // minTextSize, so very long text may still overflow.
            if(this.paint.measureText(text) > availableWidth) {
                textSize = this.binarySearchTextSize(resources, text, availableWidth, 0.0F, maxSize);
                if(textSize < this.minTextSize) {
                    textSize = this.minTextSize;
                }
            }

            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

    }

    public void setMaxTextSize(int size) {
        this.maxTextSize = (float)size;
    }

    public void setMinTextSize(int size) {
        this.minTextSize = (float)size;
    }

    public void setPrecision(float precision) {
        this.precision = precision;
    }

    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if(width != oldWidth) {
            this.fitTextToWidth(this.getText().toString(), width);
        }

    }

    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        this.fitTextToWidth(text.toString(), this.getWidth());
    }

    public final float binarySearchTextSize(Resources resources, String text, float targetWidth, float low, float high) {
        float mid = (low + high) / 2.0F;
        this.paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, resources.getDisplayMetrics()));
        float measured = this.paint.measureText(text);
        // Example with high 40 and precision 0.5: it tries 20, then 10 or 30, halving about seven
        // times until the range is under 0.5. It then returns low, which is always a size that
        // fitted or 0, so the result errs narrow; an exact width match returns mid at once.
        if(high - low < this.precision) {
            mid = low;
        } else if(measured > targetWidth) {
            mid = this.binarySearchTextSize(resources, text, targetWidth, low, mid);
        } else if(measured < targetWidth) {
            mid = this.binarySearchTextSize(resources, text, targetWidth, mid, high);
        }

        return mid;
    }
}
