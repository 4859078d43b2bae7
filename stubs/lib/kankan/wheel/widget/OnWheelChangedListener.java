/*
 * Stand-in for the kankan.wheel widget library, which no registry serves: a small working
 * replacement written for this app, holding only the members the app calls.
 */
package kankan.wheel.widget;

/** Told (old, new) each time the wheel's current item changes. */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
