package com.welraren.util;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.welraren.R;
import com.welraren.views.LoadingListener;

import java.io.File;

/**
 * Sends local paths and URLs to one shared loader with fixed display options and listener.
 */
public class ImageLoader
{
	private d_2 loader;
	private c_2 displayOptions;
	private com.b.a.b.f.a_2 listener;

	/**
	 * emptyImageId is passed to both b and c. The no-argument constructor passes
	 * R.drawable.ic_bg_empty to the same two.
	 */
	public ImageLoader(int emptyImageId)
	{
		loader = d_2.a();

		displayOptions = new c_2.a_2()
			.a(android.R.color.transparent)
			.b(emptyImageId)
			.c(emptyImageId)
			.a(true)
			.b(true)
			.a(new com.b.a.b.c.c())
			.a();

		listener = new LoadingListener();
	}
	
	public ImageLoader()
	{
		loader = d_2.a();

		displayOptions = new c_2.a_2()
			.a(android.R.color.transparent)
			.b(R.drawable.ic_bg_empty)
			.c(R.drawable.ic_bg_empty)
			.a(true)
			.b(true)
			.a(new com.b.a.b.c.c())
			.a();

		listener = new LoadingListener();
	}
	
	/**
	 * Exceptions raised while starting a load are printed and swallowed.
	 */
	private void loadNetwork(ImageView imageView, String imageUrl)
	{
		try
		{
			if (imageView != null)
			{
				loader.a(imageUrl, imageView, displayOptions, listener);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A null view or an empty URL is ignored. Any string that contains "http" anywhere, in any
	 * case, takes the network path.
	 */
	public void display(ImageView imageView, String imageUrl)
	{
		if (imageView == null || TextUtils.isEmpty(imageUrl))
			return;

		if (imageUrl.toLowerCase().contains("http"))
		{
			loadNetwork(imageView, imageUrl);
		}
		else
		{
			loadLocalFile(imageView, imageUrl);
		}
	}

	private void loadLocalFile(ImageView imageView, String filePath)
	{
		try
		{
			if (imageView != null)
			{
				String imageUrl = Uri.fromFile(new File(filePath)).toString();
				imageUrl = Uri.decode(imageUrl);
				loader.a(imageUrl, imageView, displayOptions, listener);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void clearCache(String imageUrl)
	{
		com.b.a.c.e.a(imageUrl, loader.b());
		com.b.a.c.a_2.a(imageUrl, loader.c());
	}
}
