// Stand-in written for this project for the space navigation library's SpaceNavigationView; holds only what the app calls.
package com.luseen.spacenavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal bottom bar: the first half of the items, a round centre button, then the other items.
 */
public class SpaceNavigationView extends LinearLayout {

    private final List<SpaceItem> items = new ArrayList<>();
    private final List<ImageView> itemViews = new ArrayList<>();
    private final ImageButton centreButton;
    private SpaceOnClickListener listener;
    private int selectedIndex = -1;

    public SpaceNavigationView(Context context) {
        this(context, null);
    }

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        TypedValue accent = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(found ? accent.data : 0xFFFFC107);

        centreButton = new ImageButton(context);
        centreButton.setBackground(circle);
        centreButton.setImageResource(android.R.drawable.ic_input_add);
        centreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(-1);
                if (listener != null) {
                    listener.onCentreButtonClick();
                }
            }
        });
        rebuild();
    }

    public void addSpaceItem(SpaceItem item) {
        items.add(item);
        rebuild();
    }

    public void setCentreButtonIconColorFilterEnabled(boolean enabled) {
        if (enabled) {
            centreButton.setColorFilter(Color.WHITE);
        } else {
            centreButton.clearColorFilter();
        }
    }

    public void setSpaceOnClickListener(SpaceOnClickListener listener) {
        this.listener = listener;
    }

    private void rebuild() {
        removeAllViews();
        itemViews.clear();
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            ImageView view = new ImageView(getContext());
            view.setImageResource(items.get(i).getIconResId());
            // The title only becomes the content description, so the bar shows icons alone; the
            // library shows each item's title as text under its icon unless told to show icons
            // only.
            view.setContentDescription(items.get(i).getTitle());
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(index);
                }
            });
            itemViews.add(view);
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(centreButton, items.size() / 2, new LayoutParams(size, size));
        select(selectedIndex);
    }

    private void onItemClicked(int index) {
        String title = items.get(index).getTitle();
        if (index == selectedIndex) {
            if (listener != null) {
                listener.onItemReselected(index, title);
            }
            return;
        }
        select(index);
        if (listener != null) {
            listener.onItemClick(index, title);
        }
    }

    /** Marks the item at index as selected (-1 for none); the others are dimmed. */
    private void select(int index) {
        selectedIndex = index;
        for (int i = 0; i < itemViews.size(); i++) {
            itemViews.get(i).setSelected(i == index);
            itemViews.get(i).setAlpha(i == index ? 1f : 0.5f);
        }
    }
}
