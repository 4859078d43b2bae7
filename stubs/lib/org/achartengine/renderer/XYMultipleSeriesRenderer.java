/*
 * Stand-in for the org.achartengine chart library, which no registry serves: a small working
 * replacement written for this app, holding only the members the app calls.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * The chart's settings and one renderer per series, in the series' order. Margins, the y axis
 * minimum and the selectable buffer are used; the other settings are only kept.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private int[] margins = { 20, 30, 10, 20 };
	private double yAxisMin = Double.NaN;
	private int selectableBuffer = 15;
	private boolean clickEnabled;
	private int marginsColor;
	private int xLabelsColor;
	private int yLabelsColor;
	private float axisTitleTextSize;
	private float chartTitleTextSize;
	private float labelsTextSize;
	private float legendTextSize;
	private float pointSize;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	/** Top, left, bottom, right. */
	public int[] getMargins() {
		return margins;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public int getSelectableBuffer() {
		return selectableBuffer;
	}

	public void setSelectableBuffer(int buffer) {
		selectableBuffer = buffer;
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public void setYLabelsColor(int axis, int color) {
		yLabelsColor = color;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}
}
