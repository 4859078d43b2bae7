/*
 * Stand-in for the org.achartengine chart library, which no registry serves: a small working
 * replacement written for this app, holding only the members the app calls.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
