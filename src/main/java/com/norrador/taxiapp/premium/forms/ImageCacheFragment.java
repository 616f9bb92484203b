/*
 * Keeps a bitmap LRU cache in a headless fragment, found or added under a fixed tag. The cache
 * starts null, so callers must create it before use.
 */
package com.norrador.taxiapp.premium.forms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

public class ImageCacheFragment extends Fragment {
	public LruCache<String, android.graphics.Bitmap> cache = null;
	
	public static ImageCacheFragment getOrAdd(FragmentManager fm) {
		ImageCacheFragment fragment = (ImageCacheFragment) fm.findFragmentByTag("ImageCacheFragment");
		
		if (fragment == null) {
			fragment = new ImageCacheFragment();
			
			fm.beginTransaction()
				.add(fragment, "ImageCacheFragment")
				.commit();
		}
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The retained instance, and its cache, survive the activity being recreated.
		setRetainInstance(true);
	}
}
