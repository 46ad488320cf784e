/*
 * Pages through products with one AProductFragment per entry, each built by newInstance from the
 * product at that position. FragmentStatePagerAdapter creates pages on demand and may drop and
 * rebuild them, and getCount follows the list.
 */
package com.drarevan.golgift.showingproduct.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.drarevan.golgift.model.MainProduct;
import com.drarevan.golgift.showingproduct.fragments.AProductFragment;

import java.util.ArrayList;

public class SlidingProductsAdapter extends FragmentStatePagerAdapter {

    /**
     * The caller's list itself, not a copy.
     */
    public ArrayList<MainProduct> dataset;

    public SlidingProductsAdapter(android.support.v4.app.FragmentManager
                                          fm, ArrayList<MainProduct> _dataset) {
        super(fm);
        this.dataset = _dataset;
    }

    @Override
    public Fragment getItem(int position) {
        return AProductFragment.newInstance(dataset.get(position));
    }

    @Override
    public int getCount() {
        return dataset.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every page gets an empty title.
        return "";
    }

}
