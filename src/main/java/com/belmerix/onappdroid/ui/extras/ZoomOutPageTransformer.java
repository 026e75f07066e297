package com.belmerix.onappdroid.ui.extras;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade as they slide away from the centre, and grow back as they come in.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    /**
     * Pages never shrink below 85% of their size or fade below half opacity.
     */
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    /**
     * position is 0 for the centred page, -1 for a page one full width to the left, 1 to the
     * right.
     */
    @Override
    public void transformPage(View page, float position) {
        // Exactly -1 and 1 still count as on screen, where a page sits at MIN_SCALE and MIN_ALPHA.
        if (position < -1 || position > 1) {
            // Wholly off screen.
            page.setAlpha(0f);
            return;
        }

        // For example, position 0.1 gives scale max(0.85, 0.9) = 0.9, and alpha 0.5 + (0.05 /
        // 0.15) * 0.5 ≈ 0.67. From |position| 0.15 outward, scale stays at 0.85.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        float verticalMargin = page.getHeight() * (1 - scale) / 2;
        // With a 1000 px wide page at scale 0.9, horizontalMargin is 1000 * 0.1 / 2 = 50 px.
        float horizontalMargin = page.getWidth() * (1 - scale) / 2;

        // Shrinking leaves a margin on both sides; pull the page back toward the centre so the
        // gap between two pages stays small.
        if (position < 0) {
            page.setTranslationX(horizontalMargin - verticalMargin / 2);
        } else {
            page.setTranslationX(-horizontalMargin + verticalMargin / 2);
        }

        page.setScaleX(scale);
        page.setScaleY(scale);

        // Fully opaque at full size, MIN_ALPHA at MIN_SCALE.
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
