/*
 * Uses the ScrollView's scroll callback to shift one registered view down by half of the vertical
 * scroll offset. Because the content moves up by the full offset, that view seems to move at half
 * speed.
 */
package com.drarevan.golgift.showingproduct.handler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that moves one chosen child view at half the scroll speed, for a parallax effect.
 */
public class ParallaxScrollView extends ScrollView {
    private View viewToParallax;

    public ParallaxScrollView(Context context) {
        super(context);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViewToParallax(View viewToParallax) {
        this.viewToParallax = viewToParallax;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Until setViewToParallax is called, the view scrolls like a plain ScrollView.
        if (viewToParallax != null) {
            // This is integer division: t = 301 gives a translation of 150.
            viewToParallax.setTranslationY(t / 2);
        }
    }
}
