/*
 * Stand-in for the kankan.wheel widget library, which no registry serves: a small working
 * replacement written for this app, holding only the members the app calls.
 */
package kankan.wheel.widget;

/** Told when a drag on the wheel starts and when the finger lifts. */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
