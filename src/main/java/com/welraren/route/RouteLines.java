/*
 * Keeps the map polylines of a route as one list and tracks which one is active through
 * currentIndex and activeLine. selectNear searches every line. updateHighlight searches only a
 * window around the current index, then hides all lines and shows just the active line and its
 * direct neighbours. The getters wrap lines as GeoPolyline, and getRelativeIndex gives the
 * position measured from the first line that was not added as LEFT. clear removes the polylines
 * from the map and resets the counters and selection.
 */
package com.welraren.route;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.welraren.R;
import com.welraren.geo.path.LatLngPair;
import com.welraren.geo.path.LineSide;
import com.welraren.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class RouteLines {

	/**
	 * These count the lines added per side. getRelativeIndex subtracts leftCount, so with two left
	 * lines a currentIndex of 2 gives 0.
	 */
	public int leftCount, rightCount;
	
	public List<Polyline> lines = new ArrayList<Polyline>();
	private int currentIndex;
	private Context context;
	private Polyline activeLine;
	/**
	 * -1 marks a colour as not loaded. updateHighlight reads both from resources whenever either
	 * is negative.
	 */
	private int activeColor = -1;
	private int inactiveColor = -1;
	private Polyline centerLine;
	
	public RouteLines(Context context) {
		this.context = context;
	}
	
	public void addLine(Polyline polyline, LineSide side) {
		if (side == LineSide.LEFT) {
			// Each new LEFT line goes to index 0, so earlier lines shift up by one and the
			// last-added left line comes first.
			lines.add(0, polyline);
			++leftCount;
		} else if (side == LineSide.RIGHT) {
			lines.add(polyline);
			++rightCount;
		} else {
			lines.add(polyline);
			centerLine = polyline;
		}
		polyline.setZIndex(1.f);
	}
	
	public void clear() {
		for (Polyline pl : lines) {
			pl.remove();
		}
		lines.clear();
		lines = new ArrayList<Polyline>();
		rightCount = leftCount = currentIndex = 0;
		activeLine = centerLine = null;
	}
	
	public boolean selectNear(LatLng pt, double metersPrecision) {
		LatLngPair pair = new LatLngPair();
		// The match threshold is half the precision, so a precision of 10 accepts lines closer
		// than 5. The first line in list order under that threshold wins, not the nearest one.
		double dist, minDist = metersPrecision / 2d;
		final int count = lines.size();
		for (int i=0; i<count; ++i) {
			Polyline polyline = lines.get(i);
			dist = GeoUtils.distanceToRoute(new GeoPolyline(polyline), pt, pair);
			if (dist < minDist) {
				activeLine = polyline;
				currentIndex = i;
				return true;
			}
		}
		return false;
	}
	
	public void updateHighlight(LatLng pt, double metersPrecision) {
		LatLngPair pair = new LatLngPair();
		double dist, minDist = metersPrecision / 2d;
		final int count = lines.size();
		int prev = currentIndex;
		LogUtil.info(">>","update: currentIndex:"+prev+", "+count);
		// This checks at most five indices, from currentIndex-2 to currentIndex+2, skipping any
		// out of range. For example, currentIndex 0 checks 0 to 2. If nothing matches, the
		// previous selection stays.
		for (int i = prev-2; i <= prev + 2; ++i) {
			if (i < 0 || i >= count) { continue; }
			Polyline polyline = lines.get(i);
			LogUtil.info(">>","update: invisibled:"+i);
			dist = GeoUtils.distanceToRoute(new GeoPolyline(polyline), pt, pair);
			if (dist < minDist) {
				activeLine = polyline;
				currentIndex = i;
				break;
			}
		}
		// Every line is hidden first, so only the lines shown below stay visible.
		for (int i = 0; i < count; ++i) {
			Polyline polyline = lines.get(i);
			polyline.setVisible(false);
		}
		LogUtil.info(">>","---");
		LogUtil.info(">>","update: new currentIndex:"+prev+", "+count);
		if (activeLine != null) {
			if (activeColor < 0 || inactiveColor < 0) {
				activeColor = context.getResources().getColor(R.color.line_current);
				inactiveColor = context.getResources().getColor(R.color.line_color);
			}
			try {
				LogUtil.info(">>","update: active line:"+currentIndex);
				activeLine = lines.get(currentIndex);
				activeLine.setColor(activeColor);
				activeLine.setWidth(12.f);
				activeLine.setVisible(true);
				// Each neighbour is shown narrower in the inactive colour, and the bounds checks
				// mean index 0 shows only its right-hand neighbour.
				if (currentIndex < count-1) {
					LogUtil.info(">>","update: active line+1:"+(currentIndex + 1));
					Polyline line = lines.get(currentIndex + 1);
					line.setColor(inactiveColor);
					line.setVisible(true);
					line.setWidth(8.f);
				}
				if (currentIndex > 0) {
					LogUtil.info(">>","update: active line-1:"+(currentIndex - 1));
					Polyline line = lines.get(currentIndex - 1);
					line.setColor(inactiveColor);
					line.setVisible(true);
					line.setWidth(8.f);
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void resetStyle() {
		for (int i = 0; i < lines.size(); ++i) {
			Polyline polyline = lines.get(i);
			// This restores width and colour only; visibility set by updateHighlight is left
			// unchanged.
			polyline.setWidth(3.f);
			polyline.setColor(context.getResources().getColor(R.color.line_color));
		}
	}
	
	// getters
	
	public GeoPolyline getSelected() {
		return (activeLine == null) ? null : new GeoPolyline(activeLine);
	}
	
	public GeoPolyline getCenter() {
		// The result is null when there is no center line, when its points are null, or when
		// reading them throws.
		GeoPolyline res = null;
		if (centerLine != null) {
			try {
				if (centerLine.getPoints() != null) {
					res = new GeoPolyline(centerLine);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	

	public GeoPolyline getFirst() {
		Polyline firstLine = getFirstLine();
		return (firstLine == null) ? null : new GeoPolyline(firstLine);
	}
	
	public GeoPolyline getLast() {
		Polyline lastLine = getLastLine();
		return (lastLine == null) ? null : new GeoPolyline(lastLine);
	}
	
	public int getLineCount() {
		return lines.size();
	}
	
	public Polyline getFirstLine() {
		return lines.size() > 0 ? lines.get(0) : null;
	}
	
	public Polyline getLastLine() {
		return lines.size() > 0 ? lines.get(lines.size()-1) : null;
	}
	
	public Polyline getActiveLine() {
		return activeLine;
	}
	
	public int getLeftCount() { return leftCount; }
	
	public int getRightCount() { return rightCount; }
	
	/**
	 * The result is negative for lines added as LEFT and 0 for the first line after them.
	 */
	public int getRelativeIndex() { return currentIndex - leftCount; }
	
	/*
	 * Do not check for ends intersection!
	 */
	public void translate(double latDelta, double lngDelta) {
		for (Polyline line : lines) {
			ArrayList<LatLng> pts = new ArrayList<LatLng>();
			List<LatLng> originalPath = line.getPoints();
			for (int i = 0; i < originalPath.size(); ++i) {
				LatLng pt = originalPath.get(i);
				pts.add(new LatLng(pt.latitude+latDelta, pt.longitude+lngDelta));
			}
			// Each line gets a fresh list shifted by the same degree offsets, which replaces its
			// path on the map.
			line.setPoints(pts);
		}
	}
}
