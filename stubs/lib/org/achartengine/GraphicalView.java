/*
 * Stand-in for the org.achartengine chart library, which no registry serves: a small working
 * replacement written for this app, holding only the members the app calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws each series as a line in its renderer's colour and width, scaled so that all points fit
 * inside the margins, the y axis starting at the renderer's minimum when one is set.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float touchX = Float.NaN;
	private float touchY = Float.NaN;
	private double minX, maxX, minY, maxY;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	private void scale() {
		minX = minY = Double.MAX_VALUE;
		maxX = maxY = -Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
				minY = Math.min(minY, series.getY(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		if (!Double.isNaN(renderer.getYAxisMin()))
			minY = renderer.getYAxisMin();
		if (maxX <= minX)
			maxX = minX + 1;
		if (maxY <= minY)
			maxY = minY + 1;
	}

	private float screenX(double x) {
		int[] m = renderer.getMargins();
		return (float) (m[1] + (x - minX) / (maxX - minX) * (getWidth() - m[1] - m[3]));
	}

	private float screenY(double y) {
		int[] m = renderer.getMargins();
		return (float) (getHeight() - m[2] - (y - minY) / (maxY - minY) * (getHeight() - m[0] - m[2]));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		scale();
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
			paint.setColor(seriesRenderer.getColor());
			paint.setStrokeWidth(seriesRenderer.getLineWidth());
			for (int i = 1; i < series.getItemCount(); i++)
				canvas.drawLine(screenX(series.getX(i - 1)), screenY(series.getY(i - 1)), screenX(series.getX(i)),
						screenY(series.getY(i)), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		return super.onTouchEvent(event);
	}

	/** The point nearest the last touch, if it lies within the selectable buffer; else null. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		scale();
		SeriesSelection nearest = null;
		double best = renderer.getSelectableBuffer();
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				double d = Math.hypot(screenX(series.getX(i)) - touchX, screenY(series.getY(i)) - touchY);
				if (d <= best) {
					best = d;
					nearest = new SeriesSelection(s, i, series.getX(i), series.getY(i));
				}
			}
		}
		return nearest;
	}
}
