/*
 * Holds an ordered list of LatLng points for a route line, built empty, from a map Polyline, from
 * an OffsetPath converted point by point, or from a copy of a given list. getFirst and getLast
 * return null on an empty list instead of throwing. translate builds a new shifted polyline and
 * leaves this one unchanged, while getPoints hands out the live list, so edits through it change
 * this object.
 */
package com.welraren.route;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.welraren.geo.path.Vec2;
import com.welraren.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class GeoPolyline {
	
	List<LatLng> points = new ArrayList<LatLng>();

	public GeoPolyline() { }
	
	/**
	 * Keeps the list returned by getPoints() itself; no copy is made here.
	 */
	public GeoPolyline(Polyline polyline) {
		points = polyline.getPoints();
	}
	
	public GeoPolyline(OffsetPath offsetPath) {
		for (Vec2 v : offsetPath.getPoints()) {
			addPoint(v.toLatLng());
		}
	}
	
	public GeoPolyline(ArrayList<LatLng> pointList) {
		points.addAll(pointList);
	}

	
	public LatLng getPoint(int wayPointIndex) {
		return points.get(wayPointIndex);
	}
	
	public void addPoint(LatLng point) {
		points.add(point);
		// Logs every added point with the new size, including each point the OffsetPath
		// constructor adds.
		LogUtil.info("GeoPolyline", "added "+point+":"+points.size());
	}
	public void addPoints(List<LatLng> newPoints) {
		points.addAll(newPoints);
	}
	
	public void clear() {
		points.clear();
	}
	
	public int size() {
		return points.size();
	}

	public List<LatLng> getPoints() {
		return points;
	}
	
	/**
	 * Offsets are added to the raw degree values, and each result goes through the LatLng
	 * constructor, which clamps latitude and wraps longitude.
	 */
	public GeoPolyline translate(double latOffset, double lngOffset) {
		ArrayList<LatLng> pts = new ArrayList<LatLng>();
		for (int i = 0; i < points.size(); ++i) {
			LatLng pt = points.get(i);
			pts.add(new LatLng(pt.latitude+latOffset, pt.longitude+lngOffset));
		}
		return new GeoPolyline(pts);
	}
	
	public LatLng getFirst() {
		return size() > 0 ? getPoint(0) : null; 
	}
	public LatLng getLast() {
		final int count = size();
		return count > 0 ? getPoint(count-1) : null; 
	}
}
