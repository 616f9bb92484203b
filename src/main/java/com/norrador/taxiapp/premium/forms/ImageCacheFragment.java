package com.norrador.taxiapp.premium.forms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.c.f;

public class ImageCacheFragment extends Fragment {
	/**
	 * This is null until a caller sets it.
	 */
	public f cache = null;
	
	/**
	 * Looks the fragment up by tag, so each FragmentManager gets at most one. The tag here must
	 * match the tag used in add.
	 */
	public static ImageCacheFragment getOrAdd(FragmentManager fm) {
		ImageCacheFragment cache = (ImageCacheFragment) fm.findFragmentByTag("ImageCacheFragment");
		
		if (cache == null) {
			cache = new ImageCacheFragment();
			
			fm.beginTransaction()
				.add(cache, "ImageCacheFragment")
				.a();
		}
		
		return cache;
	}
	
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		
		e(true);
	}
}
