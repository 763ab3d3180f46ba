package me.firecracker.common.ui.anim;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Stacked cards: the page leaving to the left slides away and fades, while the next page waits
 * behind it and grows from MIN_SCALE to full size. Use with reverse drawing order, so the left
 * page is drawn on top.
 */
public class CardsTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen: reset, so a page scrolled back in starts from its normal state.
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else if (position <= 0) {
            // The current card, moving off to the left.
            page.setAlpha(1 + position);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            // The next card: held in place behind the current one instead of sliding in from the
            // right, and scaled up as the current card leaves.
            page.setAlpha(1);
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
