package com.norrador.taxiapp.premium.customui;

import android.support.v4.view.ViewPager;
import android.support.v4.view.bn;

/**
 * Extends bn, so implementers must also supply everything bn declares.
 */
public interface ViewPagerAware extends bn
{
	public void setViewPager(ViewPager viewPager);
}
