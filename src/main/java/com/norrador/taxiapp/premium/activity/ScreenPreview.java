/*
 * Shows a set of swipeable preview pages: ScreenPreviewAdapter supplies the pages to a ViewPager,
 * and a CirclePageIndicator linked to that pager follows its position. Any setup failure is logged
 * and swallowed, so the activity stays open.
 */
package com.norrador.taxiapp.premium.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.odo.R;
import com.norrador.taxiapp.premium.customui.CirclePageIndicator;

public class ScreenPreview extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_screen_preview);

            ViewPager viewPager = findViewById(R.id.view_pager);

            viewPager.setAdapter(new ScreenPreviewAdapter(this));

            //Link the page indicator to the pager
            CirclePageIndicator indicator = findViewById(R.id.indicator);

            indicator.setViewPager(viewPager);
        } catch (Exception ex) {
            Common.logError(ex, "ScreenPreview.onCreate");
        }
    } //end onCreate
}
