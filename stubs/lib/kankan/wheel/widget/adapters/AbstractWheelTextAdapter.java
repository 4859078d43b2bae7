/*
 * Stand-in for the kankan.wheel widget library, which no registry serves: a small working
 * replacement written for this app, holding only the members the app calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Makes one row view per item: a new TextView, or an inflated layout with a TextView in it. */
public abstract class AbstractWheelTextAdapter {
	protected static final int TEXT_VIEW_ITEM_RESOURCE = -1;
	protected static final int NO_RESOURCE = 0;

	protected final Context context;
	protected int textSize = 24;
	private final int itemResourceId;
	private int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		itemResourceId = itemResource;
		itemTextResourceId = itemTextResource;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount())
			return null;
		View view = cachedView;
		if (view == null) {
			if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
				TextView text = new TextView(context);
				text.setTextSize(textSize);
				view = text;
			} else
				view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
		}
		TextView text = (TextView) (itemTextResourceId == NO_RESOURCE ? view : view.findViewById(itemTextResourceId));
		text.setText(getItemText(index));
		return view;
	}
}
