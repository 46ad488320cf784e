/*
 * Supplies the three fixed fragments of the buying-process pager and the title of each page. The
 * pager asks getCount for the number of pages, then getItem and getPageTitle for a position in
 * that range. FragmentPagerAdapter keeps each fragment it has made and calls getItem only when a
 * position has none yet, so getItem just builds a fresh instance.
 */
package com.drarevan.golgift.buyingprocess.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.buyingprocess.fragments.FactorFragment;
import com.drarevan.golgift.buyingprocess.fragments.OrderDataFragment;
import com.drarevan.golgift.buyingprocess.fragments.PostalCardFragment;

/**
 * The three pages of the buying process: receiver data, postal card, invoice.
 */
public class BuyingProcessActivityAdapter extends FragmentPagerAdapter {

    public BuyingProcessActivityAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 gets the invoice page; getCount of 3 keeps positions
        // within 0 to 2.
        switch (position) {
            case 0:
                return OrderDataFragment.newInstance();
            case 1:
                return PostalCardFragment.newInstance();
            default:
                return FactorFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem and getPageTitle; a higher count would repeat the
        // invoice page.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from the application context, so this works even when no fragment is
        // attached.
        switch (position) {
            case 0:
                return ThisApp.getContext().getString(R.string.buying_process_title_order_data);
            case 1:
                return ThisApp.getContext().getString(R.string.buying_process_title_postal_card);
            default:
                return ThisApp.getContext().getString(R.string.buying_process_title_factor);
        }
    }
}
