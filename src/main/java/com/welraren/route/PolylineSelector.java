package com.welraren.route;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.welraren.R;
import com.welraren.geo.path.LatLngPair;
import com.welraren.geo.path.LineSide;

import java.util.ArrayList;
import java.util.List;

public class PolylineSelector 
{
	//selected polyline
	private Polyline selectedLine;
	private Polyline centerLine;
	
	private int selectedIndex = -1;
	
	//line markers
	public List<Polyline> lines = new ArrayList<>();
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
	public void addLine( Polyline polyline, LineSide lineSide )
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
		
		polyline.setZIndex( 1.0f );
	}
	
	
	public void clearLines()
	{
		for ( Polyline line : lines )
		{
			line.remove();
		}
		
		lines.clear();
		
		rightCount = 0;
		leftCount = 0;
		selectedLine = null;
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
		double minCrossProduct = maxDistance;
		
		int count = lines.size();
		
		for ( int findex = 0; findex < count; ++findex )
		{
			Polyline line = lines.get( findex );
			// Uses only the first two points of getPoints(), so every line needs at least two. The
			// smallest value below maxDistance wins; with none, the selection is unchanged.
			double cp = GeoUtils.crossProductMagnitude( line.getPoints().get( 0 ), line.getPoints().get( 1 ), pointTouched );
			
			if ( cp < minCrossProduct )
			{
				minCrossProduct = cp;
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
		double minCrossProduct = maxDistance;
		
		int count = lines.size();
		int innerFork = 2;
		int previousIndex = selectedIndex;
		
		//relaxed analysis of only 5 segments that are around the previously selected one
		for ( int findex = previousIndex - innerFork; findex <= previousIndex + innerFork; ++findex )
		{			
			if ( findex >= 0 && findex < count )
			{
				Polyline line = lines.get( findex );
				double cp = GeoUtils.crossProductMagnitude( line.getPoints().get( 0 ), line.getPoints().get( 1 ), pointTouched );
	
				if ( cp < minCrossProduct )
				{
					minCrossProduct = cp;
					selectedIndex = findex;
				}
			}
		}
		
		// setVisible(false) goes to every line; only the selected line and its two neighbours then
		// receive setVisible(true).
		for ( int findex = 0; findex < count; ++findex )
		{
			Polyline line = lines.get( findex );
			line.setVisible( false );
		}

		// Still maxDistance means no line in the window scored lower, so no line gets
		// setVisible(true).
		if ( minCrossProduct != maxDistance )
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
				selectedLine.setColor( highlightColor );
				
				selectedLine.setWidth( 12.0F );
				selectedLine.setVisible( true );
	
				if ( selectedIndex + 1 < lines.size() && selectedIndex + 1 >= 0 )
				{
					Polyline nextLine = lines.get( selectedIndex + 1 );
					
					if ( selectedIndex < count - 1 )
					{
						nextLine.setColor( normalColor );
						nextLine.setVisible( true );
						nextLine.setWidth( 8.0F );
					}
				}

				if ( selectedIndex - 1 >= 0 && selectedIndex - 1 < lines.size() )
				{
					Polyline prevLine = lines.get( selectedIndex - 1 );
					
					if ( selectedIndex > 0 )
					{
						prevLine.setColor( normalColor );
						prevLine.setVisible( true );
						prevLine.setWidth( 8.0F );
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
				Polyline line = lines.get( index );
				
				line.setWidth( 3.0F );
				line.setColor( context.getResources().getColor( R.color.line_color ) );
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
		Polyline line = getFirstLine();
		return line == null ? null : new LatLngPair(line);
	}


	public LatLngPair getLastSegment()
	{
		Polyline line = getLastLine();
		return line == null ? null : new LatLngPair(line);
	}
		
	public int getLineCount() 
	{
		return lines.size();
	}
	
	public Polyline getFirstLine()
	{
		return lines.size() > 0 ? lines.get(0) : null;
	}


	public Polyline getLastLine() 
	{
		return lines.size() > 0 ? lines.get( lines.size() - 1 ) : null;
	}
	

	public Polyline getSelectedLine() 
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
		for ( Polyline line : lines )
		{
			ArrayList<LatLng> shiftedPoints = new ArrayList<LatLng>();
			List<LatLng> measurePoints = line.getPoints();

			for ( int index = 0; index < measurePoints.size(); ++index )
			{
				LatLng geoPoint = measurePoints.get( index );
				
				shiftedPoints.add( new LatLng( geoPoint.latitude + latDiff, geoPoint.longitude + lngDiff ) );
			}
			
			// Each line gets a new list, with latDiff added to latitude and lngDiff to longitude for
			// every point.
			line.setPoints( shiftedPoints );
		}
	}
}
