package com.welraren.route;

import android.content.Context;

public class DensityUtils 
{
	//This method converts dp unit to equivalent device specific value in pixels. 
	//Resources#getDisplayMetrics() - returns Display Metrics that are used to scale the GUI elements
	//DisplayMetrics#density - is the logical density of the display, the scaling factor for density-independent pixels 
	public static float dpToPx( Context context, float dp ) 
	{
		if ( context == null )
		{
			// -1 is a sentinel no non-negative dp can produce; callers must check for it.
			return -1.0F;
		}

		float scale = context.getResources().getDisplayMetrics().density;

		// Example: density 2.0 turns 16 dp into 32 px.
		return dp * scale;
	}
}
