/*
 * Plays a slide animation loaded from resources on a view, choosing the in or out resource by
 * direction. Any direction other than left, right or bottom uses the top resource.
 */
package com.welraren.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welraren.R;

public class AnimationHelper
{
	public enum SlideDirection
	{
		TOP, LEFT, RIGHT, BOTTOM
	}

	public static void slideIn(Context context, View view, SlideDirection direction)
	{
		Animation anim = direction == SlideDirection.LEFT ? AnimationUtils.loadAnimation(context, R.anim.left_in) : direction == SlideDirection.RIGHT ? AnimationUtils.loadAnimation(context, R.anim.right_in) : direction == SlideDirection.BOTTOM ? AnimationUtils
			.loadAnimation(context, R.anim.bottom_in) : AnimationUtils.loadAnimation(context, R.anim.top_in);
		// The view is made visible first so the entering animation is drawn.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(anim);
	}

	public static void slideOut(Context context, View view, SlideDirection direction)
	{
		Animation anim = direction == SlideDirection.LEFT ? AnimationUtils.loadAnimation(context, R.anim.left_out) : direction == SlideDirection.RIGHT ? AnimationUtils.loadAnimation(context, R.anim.right_out) : direction == SlideDirection.BOTTOM ? AnimationUtils
			.loadAnimation(context, R.anim.bottom_out) : AnimationUtils.loadAnimation(context, R.anim.top_out);
		view.startAnimation(anim);
		// Visibility is set right after the animation starts, without waiting for it to end.
		// INVISIBLE keeps the view's layout space.
		view.setVisibility(View.INVISIBLE);
	}
}
