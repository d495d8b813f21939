package com.welraren.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.welraren.geo.path.LatLngPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guidance geometry: offset lines one width apart, the side of the line, the foot of a position. */
@RunWith(RobolectricTestRunner.class)
public class GeoUtilsTest {

    @Test
    public void offsetLinesSideAndProjection() {
        for (LatLng[] ab : new LatLng[][]{
                {new LatLng(47.0, 8.0), new LatLng(47.003, 8.004)},          // a diagonal line
                {new LatLng(-33.9, 18.5), new LatLng(-33.901, 18.499)}}) {   // south, heading west-south-west
            GeoUtils geo = new GeoUtils(ab[0], ab[1], 2000.0);
            LatLngPair base = geo.getBounds();
            for (int n = 1; n <= 3; n++) {
                for (boolean right : new boolean[]{true, false}) {
                    // The tolerance of 0.03 m per 6.5 m step is about 0.46 %, inside the scale
                    // error allowed below.
                    LatLngPair line = geo.offsetBounds(6.5 * n, right);
                    // measured on the ground, within the projection's scale (under 0.5 %)
                    assertEquals(6.5 * n, SphericalUtil.computeDistanceBetween(line.start, GeoUtils.projectToSegment(line.start, base)), 0.03 * n);
                    assertEquals(6.5 * n, GeoUtils.distanceToLine(base, line.end), 0.03 * n);
                }
            }
            double heading = SphericalUtil.computeHeading(ab[0], ab[1]);
            // heading - 90 points to the left of the direction of travel from A to B.
            LatLng left = SphericalUtil.computeOffset(ab[0], 4, heading - 90);
            assertTrue(geo.isOnOffsetSide(base, left, heading));
            assertFalse(geo.isOnOffsetSide(base, left, heading + 180));
            LatLng foot = GeoUtils.projectToSegment(left, base);
            assertEquals(4, SphericalUtil.computeDistanceBetween(left, foot), 0.05);
            assertEquals(0, GeoUtils.distanceToLine(base, foot), 0.01);
        }
    }
}
