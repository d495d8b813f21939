package com.welraren.route;

import com.google.android.gms.maps.model.LatLng;
import com.welraren.geo.path.LatLngPair;
import com.welraren.geo.path.Vec2;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry helpers for route polylines. Calculations are done on projected (Vec2) coordinates
 * and converted back to LatLng.
 */
public class GeoUtils
{
	//latitude of the start point passed to the last constructed instance
	public static double originLatitude = 0.0;
	
	double unitX, unitY; //unit vector that points from startPoint to endPoint in projected coordinates
	double lineHeading;
	
	Vec2 startProjected, endProjected;
	Vec2 offsetStartProjected, offsetEndProjected;

	private LatLng startPoint, endPoint;
	private LatLng offsetStartLatLng, offsetEndLatLng;
	
	/**
	 * @param start segment start
	 * @param end segment end
	 * @param halfWidth distance by which both ends are extended along the segment
	 */
	public GeoUtils( LatLng start, LatLng end, double halfWidth )
	{
		startPoint = start;
		endPoint = end;
		// Static and shared: every new instance overwrites it, so it holds the latitude of the
		// most recently constructed segment start, set before the ends are projected.
		originLatitude = start.latitude;
		
		startProjected = new Vec2( startPoint );
		endProjected = new Vec2( endPoint );
		
		//length of linear segment in flat 2D 
		double lineSegmentLength = Math.sqrt( ( startProjected.x - endProjected.x ) * ( startProjected.x - endProjected.x ) +
								( startProjected.y - endProjected.y ) * ( startProjected.y - endProjected.y ) );
		
		// A zero-length segment (start and end projecting to the same point) divides by zero here,
		// leaving unitX and unitY NaN, and every offset derived from them NaN as well.
		unitX = ( endProjected.x - startProjected.x ) / lineSegmentLength;
		unitY = ( endProjected.y - startProjected.y ) / lineSegmentLength;
		
		double hwunitX = unitX * halfWidth;
		double hwunitY = unitY * halfWidth;
		
		// Both ends move outward along the segment by halfWidth. Example: a segment along +x of
		// length 100 with halfWidth 10 yields ends at -10 and 110, 120 apart.
		offsetStartProjected = new Vec2( startProjected.x - hwunitX, startProjected.y - hwunitY );
		offsetEndProjected = new Vec2( endProjected.x + hwunitX, endProjected.y + hwunitY );
		
		offsetStartLatLng = offsetStartProjected.toLatLng();
		offsetEndLatLng = offsetEndProjected.toLatLng();
		
		// lineHeading holds this value for the extended ends; the bearing comparisons in this
		// class subtract bearing from it.
		lineHeading = headingBetweenPoints( offsetStartLatLng, offsetEndLatLng );
	}
	
	
	public static float metersPerPixel( LatLng latLng, float zoom )
	{
		final double latitudeRadians = latLng.latitude * Math.PI / 180.0;
		
		// Example: at latitude 60 degrees cos is 0.5, so zoom 1 gives 156543.03392 * 0.5 / 2,
		// about 39135.76.
		final double earthCircumference = 156543.03392d * Math.cos( latitudeRadians );
		
		return (float)( earthCircumference / Math.pow( 2.0, zoom ) );
	}
	
	/**
	 * Shift point by an offset along the direction of the segment
	 * 
	 * @param offset distance to shift, may be negative
	 * @param startPt point to shift
	 * @return shifted point
	 */
	public Vec2 shiftPoint( long offset, Vec2 startPt )
	{
		Vec2 resultPt = new Vec2( 0.0, 0.0 );
		
		// offset is a long, so callers can only shift by whole units. Example: unit vector (0.6,
		// 0.8) and offset 30 move the point by (18, 24).
		double unitOffsetX = offset * unitX;
		double unitOffsetY = offset * unitY;
		
		resultPt.x = unitOffsetX + startPt.x;
		resultPt.y = unitOffsetY + startPt.y;
		
		return resultPt;
	}
	
	
	/** @return expanded bounds. */
	public LatLngPair getBounds()
	{
		return new LatLngPair( offsetStartLatLng, offsetEndLatLng );
	}
	
	/**
	 * Shift the point in the direction perpendicular to the segment
	 * 
	 * @param startLatLng point to shift
	 * @param offsetExpected distance to shift
	 * @param right side to shift to
	 * @return shifted point
	 */
	public LatLng offsetPoint( LatLng startLatLng, double offsetExpected, boolean right )
	{
		Vec2 startPt = new Vec2( startLatLng );
		
		Vec2 resultPt = new Vec2( 0.0, 0.0 );
		
		if ( right )
		{
			// Right uses the perpendicular (-unitY, unitX), left its negation; being built from
			// the unit vector, the shift length equals offsetExpected. Example: unit (1, 0),
			// offset 5, right gives (x, y + 5).
			resultPt.x = startPt.x - unitY * offsetExpected;
			resultPt.y = startPt.y + unitX * offsetExpected;
		}
		else
		{
			resultPt.x = startPt.x + unitY * offsetExpected;
			resultPt.y = startPt.y - unitX * offsetExpected;
		}
		
		return resultPt.toLatLng();
	}
	
	
	/**
	 * Shifts the end point perpendicular to the line defined by start and end points and along that line
	 * 
	 * @param start point
	 * @param end point
	 * @param offset shift perpendicular to the line
	 * @param shiftAlong shift along the line, in the direction from start to end
	 * @return the shifted point, in LatLng
	 */
	public static LatLng bendPoint( LatLng start, LatLng end, double offset, double shiftAlong )
	{
		Vec2 startPt = new Vec2( start );
		Vec2 endPt = new Vec2( end );

		Vec2 diffVec = endPt.minus( startPt );
		Vec2 alongVec = diffVec.normalized().times( shiftAlong );
		Vec2 perpVec = diffVec.perpendicular();

		Vec2 perpNormal = perpVec.normalized();
		Vec2 perpVecShifted = perpNormal.times( offset );

		// Both shifts are applied at the end point, not the start. The along shift follows the
		// start-to-end direction, so a negative shiftAlong moves back toward start.
		Vec2 finalPoint = endPt.plus( perpVecShifted ).plus( alongVec );

		return finalPoint.toLatLng();
	}
	
	
	/**
	 * Finds the middle point between two points in projected coordinates
	 * 
	 * @param start first point
	 * @param end second point
	 * @return middle point
	 */
	public static LatLng midpoint( LatLng start, LatLng end )
	{
		Vec2 startVec2 = new Vec2( start );
		Vec2 endVec2 = new Vec2( end );
		
		return Vec2.midpoint( startVec2, endVec2 ).toLatLng();
	}
	
	/** @return bounds shifted sideways by offsetFromLine. */
	public LatLngPair offsetBounds( double offsetFromLine, boolean right )
	{
		return new LatLngPair( offsetStartPoint( offsetFromLine, right ),
				offsetEndPoint( offsetFromLine, right ) );
	}

	
	/**
	 * Offsets route polyline to one side on offset value
	 * 
	 * @param route polyline to offset
	 * @param offset distance to offset
	 * @param right side to offset to
	 * @return offset polyline, empty if nothing is left
	 */
	public GeoPolyline offsetRoute( GeoPolyline route, double offset, boolean right )
	{
		//convert route to offset path object to perform actual offsetting of LatLng points 
		OffsetPath originalPath = new OffsetPath( route );
		
		OffsetPath resultOffsetPath = originalPath.offset( offset, right );
		
		// An empty offset result is returned as a fresh empty polyline before
		// checkValid is reached, so that step only runs on non-empty paths.
		if ( resultOffsetPath.size() == 0 )
		{
			return new GeoPolyline();
		}
		
		resultOffsetPath.checkValid();
		
		return new GeoPolyline( resultOffsetPath );
	}
	
	
	/**
	 * Processes the corners of the route polyline with a coefficient chosen by side
	 * 
	 * @param route polyline to process
	 * @param right side; selects 1000 or 0 as coefficient
	 * @return processed polyline
	 */
	public GeoPolyline offsetRouteBySide( GeoPolyline route, boolean right )
	{
		// Only these two coefficients are ever passed to smoothCorners from here.
		double mergeCoef = right ? 1000.0 : 0.0;
		
		//convert route to offset path object to perform actual offsetting of LatLng points 
		OffsetPath originalPath = new OffsetPath( route );
		
		OffsetPath offsetPath = originalPath.smoothCorners( mergeCoef );
		
		return new GeoPolyline( offsetPath );
	}
	
	
	
	/** @return perpendicular shift of the "start" coordinate. */
	private LatLng offsetStartPoint( double offset, boolean right )
	{
		
		Vec2 resultPt = new Vec2();
		
		if ( right )
		{
			// Same perpendicular convention as offsetPoint, applied to the extended start, so
			// offsetBounds is getBounds moved sideways by offsetFromLine.
			resultPt.x = offsetStartProjected.x - unitY * offset;
			resultPt.y = offsetStartProjected.y + unitX * offset;
		}
		else
		{
			resultPt.x = offsetStartProjected.x + unitY * offset;
			resultPt.y = offsetStartProjected.y - unitX * offset;
		}
		
		return resultPt.toLatLng();
	}

	
	/** @return perpendicular shift of the "end" coordinate. */
	private LatLng offsetEndPoint( double offset, boolean right )
	{
		Vec2 resultPt = new Vec2();
		
		if ( right )
		{
			resultPt.x = offsetEndProjected.x - unitY * offset;
			resultPt.y = offsetEndProjected.y + unitX * offset;
		}
		else
		{
			resultPt.x = offsetEndProjected.x + unitY * offset;
			resultPt.y = offsetEndProjected.y - unitX * offset;
		}
		
		return resultPt.toLatLng();
	}
	
		
	
	/**
	 * Calculates perpendicular distance from the specified point to the line through the bounds, in projected coordinates.
	 * 
	 * @param bounds two points defining the line
	 * @param testPoint point to measure from
	 * @return the distance from the point to the line
	 */
	public static double distanceToLine( LatLngPair bounds, LatLng testPoint )
	{
		Vec2 start = new Vec2( bounds.start );
		Vec2 end = new Vec2( bounds.end );
		Vec2 point = new Vec2( testPoint );

		double segmentLength = Math.sqrt( ( end.x - start.x ) * ( end.x - start.x ) + ( end.y - start.y ) * ( end.y - start.y ) );
		// Cross product magnitude divided by segment length, measured to the infinite line, not
		// the segment. Example: start (0,0), end (4,0), point (1,3) gives |4 * -3 - (-1) * 0| / 4
		// = 3. Coincident bounds divide by zero.
		double projectionDistance =  Math.abs( ( end.x-start.x ) * ( start.y-point.y ) - ( start.x-point.x ) * ( end.y-start.y ) )
				/ segmentLength;
		
		return projectionDistance;
	}
	
	
	/**
	 * Computes the magnitude of the cross product of (lineEnd - lineStart) and (lineStart - nearbyPoint),
	 * which is the area of the parallelogram spanned by these vectors.
	 * 
	 * @param lineStart point one of a line
	 * @param lineEnd point two of a line
	 * @param nearbyPoint near the line
	 * @return the area of the parallelogram corresponding to the cross
	 *         product
	 */
	public static double crossProductMagnitude( LatLng lineStart, LatLng lineEnd, LatLng nearbyPoint )
	{
		double ax, bx, ay, by;

		// Works on the raw latitude and longitude fields, not on projected coordinates, and is not
		// divided by the line length. Example: start (lat 0, lng 0), end (lat 0, lng 2), point
		// (lat 1, lng 0) gives |2 * -1 - 0 * 0| = 2.
		ax = lineEnd.longitude - lineStart.longitude;
		ay = lineStart.latitude - nearbyPoint.latitude;

		bx = lineEnd.latitude - lineStart.latitude;
		by = lineStart.longitude - nearbyPoint.longitude;

		double areaOfParallelogram = Math.abs( ax * ay - by * bx ) / 1.0;
		return areaOfParallelogram;
	}
	
	
	public static double distanceToRoute( GeoPolyline path, LatLng tap, LatLngPair line )
	{
		OffsetPath offsetPath = new OffsetPath( path );
		double[] nearestData = OffsetPath.nearestSegment( offsetPath, new Vec2( tap ) );
		// The first element is taken as a squared distance; the second is a point index stored as
		// a double.
		double distance = Math.sqrt( nearestData[0] );
		int index = (int)nearestData[1];
		
		if ( line != null ) 
		{
			// line is left untouched when the path has fewer than two points or the index is out
			// of range; index 0 maps to the first segment.
			if ( path.size() > 1 && index > 0 && index < path.size() )	
			{
				line.start = path.getPoint( index - 1 );
				line.end = path.getPoint( index );
			}
			else if ( path.size() > 1 && index == 0 )
			{
				line.start = path.getPoint( 0 );
				line.end = path.getPoint( 1 );
			}
		}
		
		return distance;
	}
	
	
	/**
	 * Measures how far the route polyline crosses a rectangle built between the touch point and
	 * the next-to-last point of the polyline.
	 * 
	 * @param path polyline to analyse
	 * @param rectPoint point at which the rectangle is built
	 * @param rectSize rectangle width; half of it is the offset to each side
	 * @return measured offsets, or null if the path has fewer than 3 points
	 */
	public static ArrayList<Measurement> findOffsetCrossings( GeoPolyline path, LatLng rectPoint, double rectSize )
	{
		int pathSize = path.size();
		
		// Needs at least three points because the last segment, starting at the next-to-last
		// point, serves as the rectangle axis and is not tested.
		if ( pathSize < 3 )
		{
			return null;
		}
		
		double rectHalfSize = rectSize / 2.0;
		
		//next-to-last point of the route polyline
		LatLng stickPoint = path.getPoint( pathSize - 2 );
		
		ArrayList<Measurement> measures = new ArrayList<Measurement>();
		
		//convert to the offset path object to perform actual offsetting of LatLng points 
		OffsetPath offsetPath = new OffsetPath( path );
		
		Vec2 rectTouchPoint = new Vec2( rectPoint );
		Vec2 stickEndPoint = new Vec2( stickPoint );
		
		Vec2[] stickEndPerpendiculars = rectTouchPoint.getOffsetPoints( stickEndPoint, rectHalfSize );
		Vec2[] rectTouchPerpendiculars = stickEndPoint.getOffsetPoints( rectTouchPoint, rectHalfSize );
		
		Vec2 rectCross1 = new Vec2();
		Vec2 rectCross2 = new Vec2();
		Vec2 intersection = new Vec2();
		
		double leftOffset = 0.0;
		double rightOffset = 0.0;
		double offsetExpected = rectSize;
		
		Vec2 rectLeftEnd = stickEndPerpendiculars[0];
		Vec2 rectRightEnd = stickEndPerpendiculars[1];
		Vec2 rectLeftStart = rectTouchPerpendiculars[1];
		Vec2 rectRightStart = rectTouchPerpendiculars[0];
		
		
		// Stops before pathSize - 1, so the last segment is never checked against the rectangle.
		for ( int ind = 1; ind < pathSize - 1; ++ind )
		{
			//segment of the route polyline
			Vec2 segmentStart = offsetPath.getPoint( ind - 1 );
			Vec2 segmentEnd = offsetPath.getPoint( ind );
			
			Vec2[] startEndPerpendiculars = segmentEnd.getOffsetPoints( segmentStart, rectHalfSize );
			Vec2[] segEndPerpendiculars = segmentStart.getOffsetPoints( segmentEnd, rectHalfSize );
			
			//result codes of Vec2.intersectSegments are compared as plain numbers
			int res = Vec2.intersectSegments( segmentStart, segmentEnd, rectLeftEnd, rectRightEnd, intersection );
			
			// Result code 2 skips the segment completely, including the edge tests below.
			if ( res == 2 )
			{
				continue;
			}
			
			// A segment that crosses the axis within half the width of the touch point and meets
			// both long sides covers the whole width and ends the search at once.
			if ( ( res == 0 ) &&
				 ( Vec2.intersectSegments( segmentStart, segmentEnd, stickEndPoint, rectTouchPoint, intersection ) == 1 ) &&
				 ( Vec2.distance( rectTouchPoint, intersection ) <= rectHalfSize ) )
			{					
				//segment crosses the center line of the rectangle close to the touch point, check both long sides
				int stickLeft = Vec2.intersectSegments( rectLeftEnd, rectLeftStart, segmentStart, segmentEnd, rectCross1 );
				int stickRight = Vec2.intersectSegments( rectRightEnd, rectRightStart, segmentStart, segmentEnd, rectCross2 );
				
				if ( ( ( stickLeft == 1 ) ||
					   ( stickLeft == 3 ) ) &&
					 ( ( stickRight == 1 ) ||
					   ( stickRight == 3 ) ) )
				{
					measures.add( new Measurement( offsetExpected, true ) );
					
					return measures;
				}
			}
			
			//offset edges of the polyline segment against the end edge of the rectangle
			res = Vec2.intersectSegments( startEndPerpendiculars[0], segEndPerpendiculars[1], rectLeftEnd, rectRightEnd, rectCross1 );
			
			int res2 = Vec2.intersectSegments( startEndPerpendiculars[1], segEndPerpendiculars[0], rectLeftEnd, rectRightEnd, rectCross2 );
			
			if ( res == 1 )
			{
				if ( Vec2.isLeftOf( stickEndPoint, rectCross1, intersection ) )
				{
					double dist = Vec2.distance( rectLeftEnd, rectCross1 );
					
					if ( leftOffset < dist )
					{
						leftOffset = dist;
					}
					
					// Left and right each keep their largest crossing over all segments; once
					// together they reach the full rectSize, one Measurement of rectSize is
					// returned. Example: rectSize 20, left 12 and right 8 give a single 20.
					if ( leftOffset + rightOffset >= offsetExpected )
					{
						measures.add( new Measurement( offsetExpected, true ) );
						
						return measures;
					}
				}
				else		
				{
					double dist = Vec2.distance( rectRightEnd, rectCross1 );
					
					if ( rightOffset < dist )
					{
						rightOffset = dist;
					}
					
					if ( leftOffset + rightOffset >= offsetExpected )
					{
						measures.add( new Measurement( offsetExpected, true ) );
						
						return measures;
					}
				}
			}
			
			if ( res2 == 1 )
			{
				if ( Vec2.isLeftOf( stickEndPoint, rectCross2, intersection ) )
				{
					double dist = Vec2.distance( rectLeftEnd, rectCross2 );
					
					if ( leftOffset < dist )
					{
						leftOffset = dist;
					}
					
					if ( leftOffset + rightOffset >= offsetExpected )
					{
						measures.add( new Measurement( offsetExpected, true ) );
						
						return measures;
					}
				}
				else		
				{
					double dist = Vec2.distance( rectRightEnd, rectCross2 );
				
					if ( rightOffset < dist )
					{
						rightOffset = dist;
					}
					
					if ( leftOffset + rightOffset >= offsetExpected )
					{
						measures.add( new Measurement( offsetExpected, true ) );
						
						return measures;
					}
				}
			}
		}
		
		// Otherwise up to two entries, left (true) first, then right (false); the list is empty
		// when nothing crossed.
		if ( leftOffset > 0.0 )
		{
			measures.add( new Measurement( leftOffset, true ) );
		}
		
		if ( rightOffset > 0.0 )
		{
			measures.add( new Measurement( rightOffset, false ) );
		}
		
		return measures;
	}

	
	/**
	 * Find a segment of route polyline closest to the specified point
	 * 
	 * @param path route polyline
	 * @param point point to search for
	 * @param segment receives the found segment
	 * @return - index of the start point of selected segment
	 */
	public static int findSegmentIndex( GeoPolyline path, LatLng point, LatLngPair segment )
	{
		OffsetPath offsetPath = new OffsetPath( path );
		double[] nearestData = OffsetPath.nearestSegment( offsetPath, new Vec2( point ) );
		int index = (int)nearestData[1];
		
		// Index 0 is treated as 1, so the first segment is reported and 0 is returned. For a path
		// of fewer than two points segment is not written and index - 1 is returned as is.
		if ( path.size() > 1 && index >= 0 )
		{
			if ( index == 0 )
			{
				index = 1;
			}
			
			segment.start = path.getPoint( index - 1 );
			segment.end = path.getPoint( index );
		}
		
		return index - 1;
	}
	
	
	/**
	 * Projects the point onto the line of the bounds, moves it by 30 along the line (direction chosen by bearing)
	 * and returns the perpendicular offsets on both sides together with the moved point
	 * 
	 * @param bounds line to project onto
	 * @param testPoint point to project
	 * @param bearing bearing to compare with the line heading
	 * @param halfWidth perpendicular offset of the side points
	 * @return right/center/left LatLng points 
	 */
	public LatLng[] getCornerPoints( LatLngPair bounds, LatLng testPoint, double bearing, double halfWidth )
	{
		Vec2 start = new Vec2( bounds.start );
		Vec2 end = new Vec2( bounds.end );
		Vec2 point = new Vec2( testPoint );
		
		Vec2 projPoint = projectOntoLine( point, start, end );
		
		LatLng rightAlong, leftAlong;
		
		//difference between line heading and bearing, folded into 0..180 degrees
		double bearingDiff = Math.abs( lineHeading - bearing );
		
		if ( bearingDiff > 180 )
		{
			bearingDiff = 360 - bearingDiff;
		}
		
		float smallBearingDiff = (float)((int)bearingDiff % 180);
		
		if ( smallBearingDiff < 90 )
		{
			LatLng proj = shiftPoint( 30l, projPoint ).toLatLng();
			rightAlong = offsetPoint( proj, halfWidth, true );
			leftAlong = offsetPoint( proj, halfWidth, false );
			// Order is right, center, left.
			return new LatLng[] { rightAlong, proj, leftAlong };
		}
		
		LatLng proj = shiftPoint( -30l, projPoint ).toLatLng();
		rightAlong = offsetPoint( proj, halfWidth, true );
		leftAlong = offsetPoint( proj, halfWidth, false );
		
		return new LatLng[] { rightAlong, proj, leftAlong };
	}
	
	
	/**
	 * Finds the point 35 further along the route polyline from the projection of the selected point,
	 * in the direction chosen by bearing
	 * 
	 * @param path route polyline
	 * @param point on map
	 * @param bearing bearing to compare with the segment heading
	 * @param halfWidth not used
	 * @return array with the found point
	 */
	public LatLng[] getRouteCornerPoints( GeoPolyline path, LatLng point, double bearing, double halfWidth )
	{
		Vec2 pt = new Vec2( point );
		
		LatLngPair segment = new LatLngPair();
		// The returned start index drives walkAlongRoute, and segment receives the points of the
		// nearest segment.
		int selIndex = findSegmentIndex( path, point, segment );

		Vec2 start = new Vec2( segment.start );
		Vec2 end = new Vec2( segment.end );
		
		Vec2 projPoint = projectOntoLine( pt, start, end );
		
		LatLng rightAlong, leftAlong;
		
		//difference between segment heading and bearing, folded into 0..180 degrees
		double bearingDiff = Math.abs( headingBetweenPoints( segment.start, segment.end ) - bearing );
		
		if ( bearingDiff > 180 )
		{
			bearingDiff = 360 - bearingDiff;
		}
		
		float smallBearingDiff = (float)((int)bearingDiff % 180);
		
		if ( smallBearingDiff < 90 )
		{
			// Only one point is returned; halfWidth is not read.
			rightAlong = walkAlongRoute( path, selIndex, projPoint.toLatLng(), 35.0, 1, segment );
			
			return new LatLng[] { rightAlong };
		}
		
		leftAlong = walkAlongRoute( path, selIndex, projPoint.toLatLng(), 35.0, -1, segment );
		return new LatLng[] { leftAlong };
	}
	
	
	/**
	 * Shift from point along route polyline by stepAlong and acknowledge segment to which the resulting point belongs 
	 * @param path route polyline
	 * @param startIndex index of the segment containing the point
	 * @param point start point on the route polyline
	 * @param stepAlong distance to walk
	 * @param dir positive walks towards the end of the route, otherwise towards the start
	 * @param segment receives the segment of the resulting point
	 * 
	 * @return geographic point along the route polyline
	 */
	public LatLng walkAlongRoute( GeoPolyline path, int startIndex, LatLng point, double stepAlong, int dir, LatLngPair segment )
	{
		double offsetExpected = stepAlong;
		
		double len;
		Vec2 pt1, lastPt;
		
		LatLng lastPoint, nextPoint;
		
		// Both branches read points startIndex and startIndex + 1, so startIndex must be below
		// path.size() - 1.
		if ( dir > 0 )
		{
			lastPoint = path.getPoint( startIndex );
			nextPoint = path.getPoint( startIndex + 1 );
			lastPt = new Vec2( lastPoint );
			pt1 = new Vec2( nextPoint );
			Vec2 prjPoint = new Vec2( point );
			
			//rest of the current segment ahead of the projected point
			Vec2 restOfSeg = pt1.minus( prjPoint );
			len = restOfSeg.length();
			
			if ( len > offsetExpected )
			{
				pt1 = prjPoint.plus( restOfSeg.normalized().times( offsetExpected ) );
			}
			else
			{
				// If the walk passes the last vertex, the loop ends without break and pt1 is the
				// final point of the path, so the result never goes beyond the route end. With no
				// further segment, pt1 stays at the end of the current one.
				for ( int ind = startIndex + 1; ind < path.size() - 1; ++ind )
				{
					lastPoint = path.getPoint( ind );
					nextPoint = path.getPoint( ind + 1 );
					lastPt = new Vec2( lastPoint );
					pt1 = new Vec2( nextPoint );
	
					Vec2 alongSeg = (pt1.minus( lastPt ));
					
					// The previous length is subtracted before len is reassigned, so
					// offsetExpected becomes what is left after the segments already walked.
					// Example: step 35, 10 left on the first segment, next segment 30 long: 25
					// remain and the point lands 25 into it.
					offsetExpected -= len;
					len = alongSeg.length();
					
					if ( len > offsetExpected )
					{
						pt1 = lastPt.plus( (alongSeg.normalized()).times( offsetExpected ) );
						break;
					}					
				}
			}
		}
		else
		{
			lastPoint = path.getPoint( startIndex + 1 );
			nextPoint = path.getPoint( startIndex );
			lastPt = new Vec2( lastPoint );
			pt1 = new Vec2( nextPoint );
			Vec2 prjPoint = new Vec2( point );
			
			//rest of the current segment behind the projected point
			Vec2 restOfSeg = pt1.minus( prjPoint );
			len = restOfSeg.length();
			
			if ( len > offsetExpected )
			{
				pt1 = prjPoint.plus( restOfSeg.normalized().times( offsetExpected ) );
			}
			else
			{
				// Mirror of the forward walk; a walk longer than the route stops at point 0.
				for ( int ind = startIndex - 1; ind >= 0; --ind )
				{
					lastPoint = path.getPoint( ind + 1 );
					nextPoint = path.getPoint( ind );
					lastPt = new Vec2( lastPoint );
					pt1 = new Vec2( nextPoint );
	
					Vec2 alongSeg = (pt1.minus( lastPt ));
					
					offsetExpected -= len;
					len = alongSeg.length();
					
					if ( len > offsetExpected )
					{
						pt1 = lastPt.plus( (alongSeg.normalized()).times( offsetExpected ) );
						break;
					}
				}
			}
		}
		
		// segment receives the segment where the walk stopped, oriented in the walking direction.
		segment.start = lastPt.toLatLng();
		segment.end = new Vec2( nextPoint ).toLatLng();
		
		return pt1.toLatLng(); 
	}

	
	/**
	 * Test on which side of the bounds the point lies, swapped when the bearing points against the line
	 * 
	 * @param bounds line to test against
	 * @param pointOnMap point to test
	 * @param bearing bearing to compare with the line heading
	 * @return side of the point
	 */
	public boolean isOnOffsetSide( LatLngPair bounds, LatLng pointOnMap, double bearing )
	{
		Vec2 start = new Vec2( bounds.start );
		Vec2 end = new Vec2( bounds.end );
		Vec2 point = new Vec2( pointOnMap );
		
		//which side of the initial direction vector, left or right, is corresponding selected point 
		boolean onLeft = (((end.x - start.x) * (point.y - start.y)) - ((point.x - start.x) * (end.y - start.y)) > 0.0 );
		
		//difference between line heading and bearing, folded into 0..180 degrees
		double bearingDiff =  Math.abs( lineHeading - bearing );
		
		if ( bearingDiff > 180 )
		{
			bearingDiff = 360 - bearingDiff;
		}
		
		bearingDiff = (int)bearingDiff;
		
		float smallBearingDiff = (float)( bearingDiff % 180);
		
		// Same fold as getCornerPoints; at 90 degrees or more the side is inverted.
		if ( smallBearingDiff < 90 )
		{
			return onLeft;
		}		
		else
		{
			if (onLeft)
			{
				onLeft = false;
			}
			else
			{
				onLeft = true;
			}
			
			return onLeft;					
		}
	}
	
	
	/**
	 * Finds point on line nearest to specified point
	 * 
	 * @param point to calculate projection on line
	 * @param start first point of the line
	 * @param end second point of the line
	 * @return projection point on line
	 */
	private static Vec2 projectOntoLine( Vec2 point, Vec2 start, Vec2 end )
	{
		Vec2 v1 = new Vec2();
		Vec2 v2 = new Vec2();

		//vector from line start to point
		v1.x = point.x - start.x;
		v1.y = point.y - start.y;

		//vector along line
		v2.x = end.x - start.x;
		v2.y = end.y - start.y;
		
		double v2Length = v2.x * v2.x + v2.y * v2.y;
		// The proportion is not clamped, so the result can lie beyond either end. Example: start
		// (0,0), end (10,0), point (15,5) gives proportion 1.5 and (15,0). A zero-length line
		// divides by zero.
		double proportion = (v1.x * v2.x + v1.y * v2.y) / v2Length;

		//proportion of vector between start and end points that contains point location
		Vec2 pPrime = new Vec2( start.x + proportion * v2.x, start.y + proportion * v2.y );	
		
		return pPrime;
	}

	
	/**
	 * Finds point on line (LatLngPair) nearest to specified point
	 * 
	 * @param testPoint to calculate projection on line
	 * @param segment segment that defines line by start and end coordinates
	 * @return nearest LatLng on line
	 */
	public static LatLng projectToSegment( LatLng testPoint, LatLngPair segment )
	{
		Vec2 start = new Vec2( segment.start );
		Vec2 end = new Vec2( segment.end );
		Vec2 pt = new Vec2( testPoint );
		
		return projectOntoLine( pt, start, end ).toLatLng();
	}

	
	/**
	 * Heading from the first point to the second, in degrees clockwise from north (-180 to 180);
	 * compared with bearings in this class
	 * 
	 * @param x1 latitude of the first point
	 * @param y1 longitude of the first point
	 * @param x2 latitude of the second point
	 * @param y2 longitude of the second point
	 */
	public static double headingBetweenCoordinates( double x1, double y1, double x2, double y2 )
	{
		LatLng pt1 = new LatLng( x1, y1 );
		LatLng pt2 = new LatLng( x2, y2 );
		
		return com.google.maps.android.SphericalUtil.computeHeading( pt1, pt2 );
	}

	
	public static double computeLength( List<LatLng> path )
	{
		return com.google.maps.android.SphericalUtil.computeLength( path );
	}
	
	
	/**
	 * Same as {@link #headingBetweenCoordinates(double, double, double, double)} for two points
	 * 
	 * @param first first point
	 * @param second second point
	 */
	public static double headingBetweenPoints( LatLng first, LatLng second )
	{
		return headingBetweenCoordinates( first.latitude, first.longitude, second.latitude, second.longitude );
	}


	public static double geodesicDistanceBetweenCoordinates( double x1, double y1, double x2, double y2 )
	{
		LatLng pt1 = new LatLng( x1, y1 );
		LatLng pt2 = new LatLng( x2, y2 );
		
		return com.google.maps.android.SphericalUtil.computeDistanceBetween( pt1, pt2 );
	}
}
