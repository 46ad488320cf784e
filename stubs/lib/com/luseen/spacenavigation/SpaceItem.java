// Stand-in written for this project for the space navigation library's SpaceItem; holds only what the app calls.
package com.luseen.spacenavigation;

/**
 * One item of the bottom bar: a title and an icon resource.
 */
public class SpaceItem {

    private final String title;
    private final int iconResId;

    public SpaceItem(String title, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
    }

    String getTitle() {
        return title;
    }

    int getIconResId() {
        return iconResId;
    }
}
