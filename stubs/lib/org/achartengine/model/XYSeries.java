/*
 * Stand-in for the org.achartengine chart library, which no registry serves: a small working
 * replacement written for this app, holding only the members the app calls.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled list of (x, y) points. */
public class XYSeries {
	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title) {
		this.title = title;
	}

	public void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public void clear() {
		points.clear();
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}
}
