/*
 * Implements every ImageLoadingListener callback as an empty method, so a display call given this
 * listener gets no extra behaviour when loading starts, fails, completes or is cancelled.
 */
package com.welraren.views;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Listener that ImageLoader hands to every display call. The display options already show the
 * loading and failure images, so nothing more is done here.
 */
public class LoadingListener implements ImageLoadingListener {

    /**
     * Each override ignores its arguments, including a null view or bitmap, and returns at once.
     */
    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
