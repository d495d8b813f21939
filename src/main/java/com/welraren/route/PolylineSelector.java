package com.welraren.route;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.j;
import com.welraren.R;
import com.welraren.geo.path.LatLngPair;
import com.welraren.geo.path.LineSide;

import java.util.ArrayList;
import java.util.List;

public class PolylineSelector 
{
	//selected polyline
	private j selectedLine;
	private j centerLine;
	
	private int selectedIndex = -1;
	
	//line markers
	public List<j> lines = new ArrayList<>();
	private int highlightColor = -1;
	private int normalColor = -1;
	
	public int leftCount;
	public int rightCount;
	
	private final int maxDistance; //initial value for the nearest line search
	
	private Context context;
	
	
	public PolylineSelector( Context context )
	{
		maxDistance = 1000000;
		this.context = context;
	}
	
	/**
	 * Add polyline segment to selection array
	 * 
	 * @param polyline - path to add
	 * @param lineSide - left, right or center
	 */
	public void addLine( j polyline, LineSide lineSide )
	{	
		if ( lineSide == LineSide.LEFT )
		{
			// Left lines are inserted at the front, so the most recently added left line is at
			// index 0; right and center lines are appended.
			lines.add( 0, polyline );
			++leftCount;
		}
		else if ( lineSide == LineSide.RIGHT )
		{
			lines.add( polyline );
			++rightCount;
		}
		else 
		{
			lines.add( polyline );
			centerLine = polyline;		
		}
		
		polyline.b( 1.0f );
	}
	
	
	public void clearLines()
	{
		for ( j line : lines )
		{
			line.a();
		}
		
		lines.clear();
		
		rightCount = 0;
		leftCount = 0;
		// Resets to 0, not the constructor's -1, so the next updateHighlight window is -2..2.
		selectedIndex = 0;
	}


	/**
	 * Searches for the route line nearest to specified point
	 * 
	 * @param pointTouched point to search for
	 * @param doubleWidth not used
	 */
	public void selectNearestLine( LatLng pointTouched, double doubleWidth )
	{
		double crossProductData = maxDistance;
		
		int count = lines.size();
		
		for ( int findex = 0; findex < count; ++findex )
		{
			j line = lines.get( findex );
			// Uses only the first two points of b(), so every line needs at least two. The
			// smallest value below maxDistance wins; with none, the selection is unchanged.
			double cp = GeoUtils.crossProductMagnitude( line.b().get( 0 ), line.b().get( 1 ), pointTouched );
			
			if ( cp < crossProductData )
			{
				crossProductData = cp;
				selectedLine = line;
				selectedIndex = findex;
			}
		}
	}
	
	/**
	 * @param pointTouched - cursor position
	 * @param doubleWidth - not used
	 */
	public void updateHighlight( LatLng pointTouched, double doubleWidth )
	{
		double crossProductData = maxDistance;
		
		int count = lines.size();
		int innerFork = 2;
		int previousIndex = selectedIndex;
		
		//relaxed analysis of only 5 segments that are around the previously selected one
		for ( int findex = previousIndex - innerFork; findex <= previousIndex + innerFork; ++findex )
		{			
			if ( findex >= 0 && findex < count )
			{
				j line = lines.get( findex );
				double cp = GeoUtils.crossProductMagnitude( line.b().get( 0 ), line.b().get( 1 ), pointTouched );
	
				if ( cp < crossProductData )
				{
					crossProductData = cp;
					selectedIndex = findex;
				}
			}
		}
		
		// a(false) goes to every line; only the selected line and its two neighbours then receive
		// a(true).
		for ( int findex = 0; findex < count; ++findex )
		{
			j line = lines.get( findex );
			line.a( false );
		}

		// Still maxDistance means no line in the window scored lower, so no line gets a(true).
		if ( crossProductData != maxDistance )
		{
			// Resolved from resources whenever either field is negative; both start at -1.
			if ( highlightColor < 0 || normalColor < 0 )
			{
				highlightColor = context.getResources().getColor( R.color.line_current );
				normalColor = context.getResources().getColor( R.color.line_color );
			}
				
			try
			{
				selectedLine = lines.get( selectedIndex );
				selectedLine.a( highlightColor );
				
				selectedLine.a( 12.0F );
				selectedLine.a( true );
	
				if ( selectedIndex + 1 < lines.size() && selectedIndex + 1 >= 0 )
				{
					j nextLine = lines.get( selectedIndex + 1 );
					
					if ( selectedIndex < count - 1 )
					{
						nextLine.a( normalColor );
						nextLine.a( true );
						nextLine.a( 8.0F );
					}
				}

				if ( selectedIndex - 1 >= 0 && selectedIndex - 1 < lines.size() )
				{
					j prevLine = lines.get( selectedIndex - 1 );
					
					if ( selectedIndex > 0 )
					{
						prevLine.a( normalColor );
						prevLine.a( true );
						prevLine.a( 8.0F );
					}
				}
			}
			catch ( ArrayIndexOutOfBoundsException ex )
			{
				ex.printStackTrace();
			}
		}
	}
	
	
	public void unhighlightAll()
	{
		try
		{
			for ( int index = 0; index < lines.size(); ++index )
			{
				j line = lines.get( index );
				
				line.a( 3.0F );
				line.a( normalColor );
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	public LatLngPair getSelectedBounds()
	{
		return selectedLine == null ? null : new LatLngPair(selectedLine);
	}
	
	public LatLngPair getFirstSegment()
	{
		j line = getFirstLine();
		return line == null ? null : new LatLngPair(line);
	}


	public LatLngPair getLastSegment()
	{
		j line = getLastLine();
		return line == null ? null : new LatLngPair(line);
	}
		
	public int getLineCount() 
	{
		return lines.size();
	}
	
	public j getFirstLine()
	{
		return lines.size() > 0 ? lines.get(0) : null;
	}


	public j getLastLine() 
	{
		return lines.size() > 0 ? lines.get( lines.size() - 1 ) : null;
	}
	

	public j getSelectedLine() 
	{
		return selectedLine;
	}


	public int getLeftCount() 
	{
		return leftCount;
	}


	public int getRightCount() 
	{
		return rightCount;
	}


	public int getSelectedOffset() 
	{
		// Example: with two left lines and the center added before any right line, the center sits
		// at index 2 and gives offset 0.
		return selectedIndex - leftCount;
	}
	
	
	/**
	 * Moves every point of every line by the given differences
	 * 
	 * @param latDiff difference between latitudes
	 * @param lngDiff difference between longitudes
	 */
	public void shiftLines( double latDiff, double lngDiff )
	{
		for ( j line : lines )
		{
			ArrayList<LatLng> shiftedPoints = new ArrayList<LatLng>();
			List<LatLng> measurePoints = line.b();

			for ( int index = 0; index < measurePoints.size(); ++index )
			{
				LatLng geoPoint = measurePoints.get( index );
				
				shiftedPoints.add( new LatLng( geoPoint.a + latDiff, geoPoint.b + lngDiff ) );
			}
			
			// Each line gets a new list, with latDiff added to a and lngDiff to b for every point.
			line.a( shiftedPoints );
		}
	}
}
