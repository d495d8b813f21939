/*
 * Holds a recorded route in two forms: a combined point list drawn as one centre line, and a list
 * of RouteSegment objects, each with its own points and a width in metres. addPoint feeds both the
 * last segment and the combined list, folding a point into the previous one when it keeps the same
 * heading, while appendToLastSegment always appends and stops the next addPoint from folding. draw
 * creates the map polylines on first use and afterwards only pushes points and widths; reset
 * removes them. toJson and fromJson store segments under "a" and the combined points under "p",
 * keeping each list both as a raw array and as an encoded polyline.
 */
package com.welraren.route;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.welraren.AppConfig;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.util.LatLngJson;
import com.welraren.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteLine {


    /**
     * Set by appendToLastSegment and cleared by the next getLastPoint call, which then returns
     * null. The following addPoint therefore appends without the heading check, and only that one
     * call is affected.
     */
    boolean skipNext;

    /**
     * addPoint and appendToLastSegment call methods on getLastSegment's result. At least one
     * segment must exist before they are used, otherwise they dereference null.
     */
    public void addSegment(RouteSegment segment) {
        segments.add(segment);
    }

    /**
     * Only segment points are measured through GeoUtils.computeLength; the combined list is not
     * counted. With no segments the result is 0.
     */
    public double getTotalLength() {
        double result = 0;
        for (RouteSegment seg : segments) {
            result += seg.getLength();
        }
        return result;
    }

    /**
     * Extends only the combined list, not any segment; restorePoints uses it when loading.
     */
    public void addPoints(List<LatLng> points) {
        this.points.addAll(points);
    }

    /**
     * p is appended to both the last segment and the combined list, unless the two newest points
     * and p share a heading.
     */
    public void addPoint(LatLng p) {
        LatLng prevPoint = getPreviousPoint();
        LatLng lastPoint = getLastPoint();

        boolean lastPointsNearEqual = false;

        if (prevPoint != null && lastPoint != null ) {

            // If the headings from prevPoint to lastPoint and from prevPoint to p differ by less
            // than epsilon (1e-5), p replaces the last point instead of extending the line.
            double a = com.google.maps.android.SphericalUtil.computeHeading(prevPoint, lastPoint);
            double b = com.google.maps.android.SphericalUtil.computeHeading(prevPoint, p);
            // Both headings are taken from prevPoint, so the test is about direction only. p may
            // lie nearer or farther than the last point and still replace it. For example,
            // headings 90.000000 and 90.000003 degrees differ by 3e-6, which is below 1e-5.
            double dist = Math.abs(a - b);
            lastPointsNearEqual = dist < epsilon;
        }

        // The last point is replaced in both lists so that a straight run keeps only its two end
        // points and both lists still end at p.
        if (lastPointsNearEqual) {
            RouteSegment lastSegment = getLastSegment();
            lastSegment.replaceLastPoint(p);
            replaceLastPoint(p);
        } else {
            RouteSegment lastSegment = getLastSegment();
            lastSegment.addPoint(p);

            points.add(p);
        }
    }

    /**
     * Unlike addPoint, this skips the heading check and also sets skipNext, so the point it adds
     * cannot be folded away by the very next addPoint.
     */
    public void appendToLastSegment(LatLng p) {
        RouteSegment lastSegment = getLastSegment();
        lastSegment.addPoint(p);

        points.add(p);

        skipNext = true;
    }

    /**
     * With an empty list there is nothing to replace and the call does nothing.
     */
    private void replaceLastPoint(LatLng p) {
        List<LatLng> list = points.getPoints();
        int idx = list.size() - 1;
        if (idx < 0) {
            return;
        }

        list.set(idx, p);
    }

    /**
     * Returns the second-to-last point, or null when fewer than two points exist.
     */
    private LatLng getPreviousPoint() {
        List<LatLng> list = points.getPoints();
        int idx = list.size() - 2;
        if (idx < 0) return null;

        return list.get(idx);
    }

    /**
     * Besides reading the last point, this consumes the skipNext flag. Because addPoint calls it
     * every time, the flag lasts for exactly one addPoint.
     */
    private LatLng getLastPoint() {
        if (skipNext) {
            skipNext = false;
            return null;
        }

        List<LatLng> list = points.getPoints();
        int idx = list.size() - 1;
        if (idx < 0) return null;

        return list.get(idx);
    }

    public RouteSegment getLastSegment() {
        if (ObjectUtils.isEmpty(segments)) {
            return null;
        }
        else return segments.get(segments.size()-1);
    }

    /**
     * Segments are drawn before the combined line. The first call creates the line from points
     * with width AppConfig.routeLineWidth; later calls only push the current point list.
     */
    public void draw(com.google.android.gms.maps.GoogleMap map, float zoom, LatLng cameraCenter) {
        // Segments are drawn below the centre line: they use z-index 0, while the centre line uses
        // 2.
        for (RouteSegment seg : segments) {
            seg.draw(map, zoom, cameraCenter);
        }

        if (polyline == null) {
            int color = MyApp.getContext().getResources().getColor(R.color.line_work_center);
            polyline = map.addPolyline(points
                    .width((float) AppConfig.routeLineWidth)
                    .color(color)
                    .geodesic(true));
            polyline.setZIndex(2f);
        }
        else {
            List<LatLng> list = points.getPoints();
            int size = list.size();

            // Above zoom 20, with more than 1600 points, only the newest 1600 are pushed; for
            // example 2000 points send indices 400 to 1999.
            boolean zoomFar = 20f < zoom;
            boolean largeSize = size > 1600;

            if (zoomFar && largeSize) {
                // only update latest part
                list = list.subList(size-1600, size);
            }

            polyline.setPoints(list);
        }

    }

    public Polyline getPolyline() {
        return polyline;
    }

    public PolylineOptions getPoints() {
        return points;
    }

    /**
     * Segment polylines and the centre line are removed from the map before the lists are dropped.
     * The next draw therefore creates fresh polylines.
     */
    public void reset() {
        if (!ObjectUtils.isEmpty(segments)) {
            for (RouteSegment seg : segments) {
                seg.removePolyline();
            }
        }

        segments.clear();
        points = new PolylineOptions();

        if (polyline != null) {
            polyline.remove();
        }

        polyline = null;
    }

    /**
     * Segments whose toJson returns null, those with no points, are left out of "a". Returns null
     * only when a JSONException is caught.
     */
    public String toJson() {
        try {
            JSONObject obj = new JSONObject();

            JSONArray jarr = new JSONArray();

            if (!ObjectUtils.isEmpty(segments)) {
                for (RouteSegment seg : segments) {
                    JSONObject o = seg.toJson();
                    if (o != null)
                        jarr.put(o);
                }
            }

            obj.put("a", jarr);
            // pointsToJson gives null for an empty combined list. Android's org.json put then
            // removes "p", so fromJson on that text adds the segments and then fails at
            // getJSONObject("p").
            obj.put("p", pointsToJson());

            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Nothing is cleared first, so loading into a line that already has segments or points appends
     * to them. Segments added before an exception stay added.
     */
    public void fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            JSONArray array = obj.getJSONArray("a");
            int count = array.length();
            for (int i = 0; i < count; i++) {
                JSONObject o = array.getJSONObject(i);
                RouteSegment segment = RouteSegment.fromJson(o);
                addSegment(segment);
            }

            JSONObject o = obj.getJSONObject("p");
            restorePoints(o);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both forms are written so that restorePoints can use the raw array and fall back to the
     * encoded string.
     */
    private JSONObject pointsToJson() {
        List<LatLng> list = points.getPoints();
        if (ObjectUtils.isEmpty(list)) return null;

        JSONObject obj = new JSONObject();

        try {
            String encoded = LatLngJson.encodePolyline(list);
            obj.put("p", encoded);

            JSONArray array = LatLngJson.toJsonArray(list);
            obj.put("raw", array);

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The raw array is preferred. Only if "raw" is missing or unreadable is the encoded "p" string
     * decoded.
     */
    private void restorePoints(JSONObject obj) {
        try {
            JSONArray array = obj.getJSONArray("raw");
            List<LatLng> list = LatLngJson.fromJsonArray(array);
            addPoints(list);
        }
        catch (JSONException ex) {
            try {
                String str = obj.getString("p");
                List<LatLng> list = LatLngJson.decodePolyline(str);
                addPoints(list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One stretch of route with a fixed width in metres. Its polyline's pixel width is recomputed
     * from the camera centre and zoom whenever the zoom changes.
     */
    public static class RouteSegment {
        PolylineOptions points = new PolylineOptions();
        double widthMeters = 0;
        boolean isWork = false;

        Polyline polyline = null;
        float lastZoom = 0;

        int color;

        float metersPerPixel;
        float widthPixels;
        float strokeWidth;

        /**
         * The colour is read from MyApp's context at construction, so that context must be
         * available before any segment is created.
         */
        public RouteSegment(double widthMeters, boolean isWork) {
            this.widthMeters = widthMeters;
            this.isWork = isWork;

            if (isWork) {
                color = MyApp.getContext().getResources().getColor(R.color.line_work);
            } else {
                color = MyApp.getContext().getResources().getColor(R.color.line_work);
            }
        }

        public void addPoint(LatLng p) {
            points.add(p);
        }

        public void addPoints(List<LatLng> list) {
            points.addAll(list);
        }

        public LatLng getPreviousPoint() {
            List<LatLng> list = points.getPoints();
            int idx = list.size() - 2;
            if (idx < 0) return null;

            return list.get(idx);
        }

        public void replaceLastPoint(LatLng p) {
            List<LatLng> list = points.getPoints();
            int idx = list.size() - 1;
            if (idx < 0) {
                return;
            }

            list.set(idx, p);
        }

        public void draw(com.google.android.gms.maps.GoogleMap map, float zoom, LatLng cameraCenter) {
            if (polyline == null) {
                metersPerPixel = GeoUtils.metersPerPixel(cameraCenter, zoom);
                // Width in metres divided by metres per pixel; for example 6 m at 0.5 m/px gives
                // 12, which DensityUtils.dpToPx then converts.
                widthPixels = (float)widthMeters / metersPerPixel;
                strokeWidth = DensityUtils.dpToPx(MyApp.getContext(), widthPixels);

                polyline = map.addPolyline(points
                        .width(strokeWidth)
                        .color(color)
                        .geodesic(true));
                // Because lastZoom is not updated here, it stays 0 after creation. A second draw
                // at zoom 18 then goes to the width branch and stores 18, and only a third draw at
                // 18 reaches the points-only branch.
                polyline.setZIndex(0f);
                // the zoom level is only remembered once the polyline exists
                return;
            }
            else if (lastZoom == zoom) {
                List<LatLng> list = points.getPoints();

                // Both the choice here and the one below depend on the previous zoom. Trimming to
                // the newest 1600 points happens only when that zoom was 21 or more.
                if (lastZoom < 21f) {
                    polyline.setPoints(list);
                }
                else {
                    int size = list.size();

                    boolean zoomFar = 20f < zoom;
                    boolean largeSize = size > 1600;

                    if (zoomFar && largeSize) {
                        // only update latest part
                        list = list.subList(size-1600, size);
                    }
                    polyline.setPoints(list);
                }
            }
            else {
                metersPerPixel = GeoUtils.metersPerPixel(cameraCenter, zoom);
                widthPixels = (float)widthMeters / metersPerPixel;
                strokeWidth = DensityUtils.dpToPx(MyApp.getContext(), widthPixels);

                List<LatLng> list = points.getPoints();
                polyline.setWidth(strokeWidth);

                if (lastZoom < 21f) {
                    polyline.setPoints(list);
                }
                else {
                    int size = list.size();

                    boolean zoomFar = 20f < zoom;
                    boolean largeSize = size > 1600;

                    if (zoomFar && largeSize) {
                        // only update latest part
                        list = list.subList(size-1600, size);
                    }
                    polyline.setPoints(list);
                }

            }
            lastZoom = zoom;
        }

        /**
         * Returns null for a segment without points. Otherwise the width, the t flag and the
         * points are stored, the points both raw under "pp" and encoded under "p".
         */
        public JSONObject toJson() {
            List<LatLng> list = points.getPoints();
            if (!ObjectUtils.isEmpty(list)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("w", widthMeters);
                    obj.put("t", isWork);

                    {
                        JSONArray jarr= LatLngJson.toJsonArray(list);
                        obj.put("pp", jarr);
                    }

                    {
                        String encoded = LatLngJson.encodePolyline(list);
                        obj.put("p", encoded);
                    }

                    return obj;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * "t" and "w" are required; if either is missing, null is returned. If "pp" fails and "p"
         * is also missing, that JSONException reaches the outer catch, so the result is also null.
         */
        public static RouteSegment fromJson(JSONObject obj) {
            try {
                boolean isWork = obj.getBoolean("t");
                double widthMeters = obj.getDouble("w");
                RouteSegment s = new RouteSegment(widthMeters, isWork);

                try {
                    JSONArray jarr = obj.getJSONArray("pp");
                    List<LatLng> list = LatLngJson.fromJsonArray(jarr);
                    s.addPoints(list);
                } catch (JSONException e) {
                    e.printStackTrace();

                    String str = obj.getString("p");
                    List<LatLng> list = LatLngJson.decodePolyline(str);
                    s.addPoints(list);
                }

                return s;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public double getLength() {
            // Measures only this segment's own point list.
            return GeoUtils.computeLength(this.points.getPoints());
        }

        public void removePolyline() {
            // The map polyline is removed, but the field keeps its reference.
            if (polyline != null) {
                polyline.remove();
            }
        }
    }

    /**
     * Segments in recording order; getLastSegment and the two add methods always work on the last
     * one.
     */
    List<RouteSegment> segments = new ArrayList<RouteSegment>();
    /**
     * The combined centre-line points, which are separate from the segments' own lists.
     */
    PolylineOptions points = new PolylineOptions();
    Polyline polyline = null;

    /**
     * Compared with a difference of computeHeading results, so it is in degrees.
     */
    private final double epsilon = 0.00001;


}
