/*
 * List view that acts as its own scroll listener and does two things on each scroll callback. It
 * reports, once per list size, that the last row is visible, for loading more rows. It also shows
 * or hides an attached floating action button by scroll direction. Setting another scroll listener
 * on it replaces this one and stops both.
 */
package com.obtania.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obtania.android.R;
import com.melnykov.fab.FloatingActionButton;

/**
 * Lista con delle funzionalità extra
 */
public class SuperListView extends ListView implements AbsListView.OnScrollListener {
	public int lastFirstVisibleItem;
	public int previousTopY;
	public int scrollThreshold;
	public FloatingActionButton floatingActionButton;

	public OnLastItemVisibleListener onLastItemVisibleListener;
	/**
	 * Starts at 0, so an empty list, where 0 + 0 equals 0, never triggers the callback.
	 */
	public int lastTotalItemCount;

	public SuperListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnScrollListener(this);
		this.scrollThreshold = getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold);
	}

	public SuperListView(Context context) {
		super(context);
		this.setOnScrollListener(this);
		this.scrollThreshold = getResources().getDimensionPixelOffset(R.dimen.fab_scroll_threshold);
	}
	
/**
 * Restituisce la coordinata Y del bordo superiore del primo elemento visibile
 * @return coordinate y
 */
	private int getTopItemScrollY() {
		if (getChildAt(0) == null) {
			return 0;
		}
		View topChild = getChildAt(0);
		return topChild.getTop();

	}

	public void setFloatingActionButton(FloatingActionButton floatingActionButton) {
		this.floatingActionButton = floatingActionButton;
	}
/**
 * Metodo che mostra il Floatbutton
 */
	public void showFloatingActionButton() {
		if (this.floatingActionButton != null) {
			this.floatingActionButton.show();
		}
	}

/**
 * Listener invocato quando l'ultimo elemento della lista diventa visibile
 */
	public interface OnLastItemVisibleListener {
		void onLastItemVisible(ListView listView);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
			if (this.onLastItemVisibleListener != null) {
				// Fires only when the item count differs from the last time the end was reached,
				// so staying at the bottom does not repeat it until more rows are added; the count
				// is tracked only while a listener is set.
				if (this.lastTotalItemCount != totalItemCount)
					this.onLastItemVisibleListener.onLastItemVisible(this);
				this.lastTotalItemCount = totalItemCount;
			}
		}
		this.handleScrollPosition(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void setOnLastItemVisibileListener(OnLastItemVisibleListener listener) {
		this.onLastItemVisibleListener = listener;
	}
	
/**
 * Nasconde il Floatbutton
 */
	public void hideFloatingActionButton() {
		if (this.floatingActionButton != null) {
			this.floatingActionButton.hide();
		}
	}

/**
 * Mostra o nasconde il Floatbutton in base alla direzione dello scroll
 * @param firstVisibleItem primo elemento visibile
 */
	public final void handleScrollPosition(int firstVisibleItem) {
		// Same first row: this compares that row's top edge with the previous callback, not a
		// running total, and acts only past the threshold. For example, with a threshold of 4, a
		// top edge moving from -10 to -20 shows the button.
		if (firstVisibleItem == this.lastFirstVisibleItem) {
			int currentScrollY = getTopItemScrollY();
			if (Math.abs(this.previousTopY - currentScrollY) > this.scrollThreshold) {
				if (this.previousTopY > currentScrollY) {
					showFloatingActionButton();
				} else {
					hideFloatingActionButton();
				}
			}
			this.previousTopY = currentScrollY;
		} else {
			// A new first row decides at once: a later row shows the button, an earlier row hides
			// it.
			if (firstVisibleItem > this.lastFirstVisibleItem) {
				showFloatingActionButton();
			} else {
				hideFloatingActionButton();
			}
			this.previousTopY = getTopItemScrollY();
			this.lastFirstVisibleItem = firstVisibleItem;
		}
	}
}
