/*
 * Feeds a ViewPager five fixed preview images, one page per drawable. instantiateItem builds an
 * ImageView on demand and adds it to the pager, and destroyItem removes it. Because the page
 * object returned is the view itself, isViewFromObject compares by identity.
 */
package com.norrador.taxiapp.premium.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norrador.taxiapp.odo.R;

class ScreenPreviewAdapter extends PagerAdapter {
	final ScreenPreview preview;
	private int[] previewImages = new int[] { R.drawable.preview1, R.drawable.preview2, R.drawable.preview3,
											R.drawable.preview4, R.drawable.preview5 };
	
	ScreenPreviewAdapter(ScreenPreview prev) {
		preview = prev;
	}

	@Override
	public int getCount() {
		return previewImages.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = new ImageView(preview);
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// position runs from 0 to getCount() - 1, so it always indexes previewImages.
		view.setImageResource(previewImages[position]);
		((ViewPager) container).addView(view, 0);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((ImageView) object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((ImageView) object);
	}

}
