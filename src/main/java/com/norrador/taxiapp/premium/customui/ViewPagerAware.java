package com.norrador.taxiapp.premium.customui;

import android.support.v4.view.ViewPager;

/**
 * Extends ViewPager.OnPageChangeListener, so implementers must also supply everything it declares.
 */
public interface ViewPagerAware extends ViewPager.OnPageChangeListener
{
	public void setViewPager(ViewPager viewPager);
}
