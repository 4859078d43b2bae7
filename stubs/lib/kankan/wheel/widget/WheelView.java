/*
 * Stand-in for the kankan.wheel widget library, which no registry serves: a small working
 * replacement written for this app, holding only the members the app calls.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Shows the adapter's rows around the current item, the current one highlighted. A vertical drag
 * moves the current item one row per row height; a disabled wheel ignores touch.
 */
public class WheelView extends LinearLayout {
	private static final int ITEM_HEIGHT_DP = 40;
	private static final int CURRENT_ITEM_COLOR = 0xFFBBDEFB;

	private AbstractWheelTextAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private float startY;
	private int startItem;
	private boolean scrolling = false;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		adapter = viewAdapter;
		rebuild();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the adapter's items is ignored. */
	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount())
			return;
		int old = currentItem;
		currentItem = index;
		rebuild();
		if (old != index)
			for (OnWheelChangedListener listener : changingListeners)
				listener.onChanged(this, old, index);
	}

	private int itemHeight() {
		return (int) (ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	private void rebuild() {
		removeAllViews();
		if (adapter == null)
			return;
		int first = currentItem - visibleItems / 2;
		for (int i = first; i < first + visibleItems; i++) {
			View row = adapter.getItem(i, null, this);
			if (row == null)
				row = new View(getContext());
			else if (i == currentItem)
				row.setBackgroundColor(CURRENT_ITEM_COLOR);
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight()));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = event.getY();
			startItem = currentItem;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				scrolling = true;
				for (OnWheelScrollListener listener : scrollingListeners)
					listener.onScrollingStarted(this);
			}
			// Unlike the kankan.wheel library, whose wheel scrolls smoothly, flings on and then
			// settles on an item, this stub jumps the current item straight to the row the drag
			// has reached and stops as soon as the finger lifts.
			int target = startItem + Math.round((startY - event.getY()) / itemHeight());
			setCurrentItem(Math.max(0, Math.min(adapter.getItemsCount() - 1, target)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener listener : scrollingListeners)
					listener.onScrollingFinished(this);
			}
			break;
		}
		return true;
	}
}
