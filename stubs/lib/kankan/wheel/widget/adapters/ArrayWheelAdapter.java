/*
 * Stand-in for the kankan.wheel widget library, which no registry serves: a small working
 * replacement written for this app, holding only the members the app calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/** Shows the items of an array as plain text rows. */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context, TEXT_VIEW_ITEM_RESOURCE, NO_RESOURCE);
		this.items = items;
	}

	public void setTextSize(int size) {
		textSize = size;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return String.valueOf(items[index]);
	}
}
