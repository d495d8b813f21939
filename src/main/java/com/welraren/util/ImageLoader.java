/*
 * Wraps the shared Universal Image Loader instance with one fixed set of display options:
 * transparent while loading, a fallback drawable for empty or failed loads, and caching in memory
 * and on disk. display sends a string to loadNetwork when it contains "http" anywhere, ignoring
 * case. Otherwise it treats the string as a file path and turns it into a file URI. Both paths
 * report through the same LoadingListener, and clearCache drops one key from both caches.
 */
package com.welraren.util;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welraren.R;
import com.welraren.views.LoadingListener;

import java.io.File;

public class ImageLoader
{
	private com.nostra13.universalimageloader.core.ImageLoader loader;
	private DisplayImageOptions displayOptions;
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener;

	/**
	 * emptyImageId is passed to both showImageForEmptyUri and showImageOnFail. The no-argument
	 * constructor passes R.drawable.ic_bg_empty to the same two.
	 */
	public ImageLoader(int emptyImageId)
	{
		loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

		displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(android.R.color.transparent)
			.showImageForEmptyUri(emptyImageId)
			.showImageOnFail(emptyImageId)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
			.build();

		listener = new LoadingListener();
	}
	
	public ImageLoader()
	{
		loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

		displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(android.R.color.transparent)
			.showImageForEmptyUri(R.drawable.ic_bg_empty)
			.showImageOnFail(R.drawable.ic_bg_empty)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
			.build();

		listener = new LoadingListener();
	}
	
	private void loadNetwork(ImageView imageView, String imageUrl)
	{
		try
		{
			if (imageView != null)
			{
				loader.displayImage(imageUrl, imageView, displayOptions, listener);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void display(ImageView imageView, String imageUrl)
	{
		if (imageView == null || TextUtils.isEmpty(imageUrl))
			return;

		// A local path such as /sdcard/http/a.png also contains "http", so it takes the network
		// branch unchanged.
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
				loader.displayImage(imageUrl, imageView, displayOptions, listener);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void clearCache(String imageUrl)
	{
		// The key must match the string given to displayImage. For a local file, that string is
		// its decoded file URI, not the plain path.
		com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(imageUrl, loader.getMemoryCache());
		com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(imageUrl, loader.getDiskCache());
	}
}
