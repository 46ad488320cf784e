// Stand-in written for this project for the carousel view library's ViewListener; holds only what the app calls.
package com.synnapps.carouselview;

import android.view.View;

public interface ViewListener {

    View setViewForPosition(int position);
}
