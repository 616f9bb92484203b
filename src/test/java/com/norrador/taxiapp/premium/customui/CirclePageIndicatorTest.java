package com.norrador.taxiapp.premium.customui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CirclePageIndicatorTest {
	@Test
	public void drawsOneCirclePerPageAndFillsTheCurrentOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() { return 3; }
			public boolean isViewFromObject(View view, Object object) { return view == object; }
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}
			public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
		});
		CirclePageIndicator indicator = new CirclePageIndicator(activity);
		indicator.setViewPager(pager);
		pager.setCurrentItem(2);
		indicator.measure(0, 0);
		indicator.layout(0, 0, indicator.getMeasuredWidth(), indicator.getMeasuredHeight());
		final List<String> drawn = new ArrayList<>();
		indicator.onDraw(new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				drawn.add(Math.round(cx) + ":" + paint.getStyle());
			}
		});
		assertEquals(44, indicator.getMeasuredWidth());
		assertEquals("[6:STROKE, 22:STROKE, 38:FILL, 38:STROKE]", drawn.toString());
	}
}
