/*
 * Shows a list of MainProduct items in a ViewPager with a circle indicator, with two expandable
 * description texts and a buy button below that follow the selected page. newInstance stores the
 * arguments and onCreate reads them back. onCreateView builds the views, then either fills the
 * pager from the dataset at once or, when onlineStatus is set, asks ProductProvider for the one
 * product with targetProId and fills it in proDataProvidedItem. The host context must implement
 * the nested listener, which onAttach checks; it gets loading start and finish, buy requests and
 * page changes. onAttach runs before onCreateView, so fragmentManager and listener are set before
 * loadData uses them.
 */
package com.drarevan.golgift.showingproduct.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import at.blogc.android.views.ExpandableTextView;

import com.drarevan.golgift.R;
import com.drarevan.golgift.model.MainProduct;
import com.drarevan.golgift.showingproduct.adapters.SlidingProductsAdapter;
import com.drarevan.golgift.showingproduct.handler.ParallaxScrollView;
import com.drarevan.golgift.showingproduct.provider.ProductProvider;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SlidingProductsFragment.OnSlidingProductsFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SlidingProductsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SlidingProductsFragment extends Fragment implements ProductProvider.ProductProviderListener{
    /**
     * Products shown by the pager; in online mode it is replaced by a one-item list holding the
     * loaded product.
     */
    protected ArrayList<MainProduct> dataset;
    /**
     * loadData indexes dataset with this, so it must be a valid index of whichever list loadData
     * sees.
     */
    protected int position; // initial position of the viewPager.
    /**
     * When true, onCreateView requests the product with targetProId instead of showing the passed
     * dataset.
     */
    private boolean onlineStatus;
    private String targetProId;
    /**
     * Child fragment manager set in onAttach and handed to the pager adapter.
     */
    private FragmentManager fragmentManager;
    private PageIndicator indicator;
    private FloatingActionButton buyThisProduct;
    private ExpandableTextView proEnDesc;
    private ExpandableTextView proFaDesc;
    /**
     * Product of the page now shown; the buy button sends this one to the host.
     */
    private MainProduct mPro;
    private OnSlidingProductsFragmentInteractionListener listener;

    private ViewPager pager;
    private ParallaxScrollView parallaxScrollView;

    public SlidingProductsFragment() {
        // Required empty public constructor
    }

    // This factory method should be used to create new fragment instance.
    // The values go into the arguments, so a fragment the system recreates gets them back in
    // onCreate.
    public static SlidingProductsFragment newInstance(ArrayList<MainProduct> dataset, int position, boolean onlineStatus,
                                                      String targetProId) {
        SlidingProductsFragment fragment = new SlidingProductsFragment();
        Bundle args = new Bundle();
        // putSerializable needs the list's MainProduct elements to be Serializable once the bundle
        // is actually serialized.
        args.putSerializable("dataset", dataset);
        args.putInt("position", position);
        args.putBoolean("onlineStatus", onlineStatus);
        args.putString("targetProId", targetProId);
        fragment.setArguments(args);
        return fragment;
    }

    private void setDataset(ArrayList<MainProduct> dataset) {
        this.dataset = dataset;
    }

    private void setPosition(int position) {
        this.position = position;
    }

    private void setOnlineStatus(boolean onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public void setTargetProId(String targetProId) {
        this.targetProId = targetProId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These reads need the fragment to be made through newInstance; a fragment without
        // arguments has nothing to read here.
        setDataset((ArrayList<MainProduct>) getArguments().getSerializable("dataset"));
        setPosition(getArguments().getInt("position"));
        setOnlineStatus(getArguments().getBoolean("onlineStatus"));
        setTargetProId(getArguments().getString("targetProId"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_sliding_products, container, false);
        proFaDesc = (ExpandableTextView) v.findViewById(R.id.aproduct_fa_desc);
        proEnDesc = (ExpandableTextView) v.findViewById(R.id.aproduct_en_desc);

        // Each tap flips the English description between expanded and collapsed; the Fa one below
        // works the same way.
        proEnDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (proEnDesc.isExpanded()) {
                    proEnDesc.collapse();
                } else {
                    proEnDesc.expand();
                }
            }
        });

        proFaDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (proFaDesc.isExpanded()) {
                    proFaDesc.collapse();
                } else {
                    proFaDesc.expand();
                }
            }
        });

        // The asset font is applied only to the Fa description; the English one keeps its default
        // typeface.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Vazir-font.ttf");
        proFaDesc.setTypeface(typeface);

        buyThisProduct = (FloatingActionButton) v.findViewById(R.id.buy_this_product);
        pager = (ViewPager) v.findViewById(R.id.sliding_products_fragment_pager);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // Pager height is screen width / 1.6 rounded up, e.g. width 1080 gives 675 and width 1001
        // gives 625.625, so 626.
        pager.getLayoutParams().height = (int) Math.ceil(width / 1.6);
        pager.requestLayout();

        final LinearLayout descLayout = (LinearLayout) v.findViewById(R.id.aproduct_desc_layout);
        final RelativeLayout enDescLayout = (RelativeLayout) v.findViewById(R.id.aproduct_en_desc_layout);
        final RelativeLayout faDescLayout = (RelativeLayout) v.findViewById(R.id.aproduct_fa_desc_layout);

        // Heights are read only after layout, when measured sizes exist; the space under
        // descLayout is split evenly, e.g. root 1920 and top 700 give 1220, so each block gets a
        // minimum of 610.
        descLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int descHeight = v.getMeasuredHeight() - descLayout.getTop();
                enDescLayout.setMinimumHeight(descHeight / 2);
                faDescLayout.setMinimumHeight(descHeight / 2);
                // The listener is removed after its first run.
                descLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        parallaxScrollView = (ParallaxScrollView) v.findViewById(R.id.sliding_products_custom_scrollview);
        // The scroll view is given the pager so its scrolling drives the pager's parallax.
        parallaxScrollView.setViewToParallax(pager);

        indicator = (CirclePageIndicator) v.findViewById(R.id.sliding_products_fragment_indicator);

        ProductProvider proProvider = new ProductProvider();
        proProvider.setListener(this);
        // Online: the result comes back through proDataProvidedItem, which calls loadData and ends
        // loading. Offline: the passed dataset is shown at once.
        if (onlineStatus) {
            proProvider.loadAProduct(targetProId);
            listener.startLoading("Retrieving product data ...");
        } else {
            loadData();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds dataset to the pager and indicator, shows the texts for position and wires the page
     * and buy listeners; it needs the views from onCreateView to exist.
     */
    private void loadData(){
        // sets Pager and Indicator
        SlidingProductsAdapter spAdapter = new SlidingProductsAdapter(fragmentManager, dataset);
        pager.setAdapter(spAdapter);
        indicator.setViewPager(pager);
        indicator.setCurrentItem(position);
        // Collapsing before setText makes each newly shown product start with collapsed
        // descriptions.
        if (proEnDesc.isExpanded()) {
            proEnDesc.collapse();
        }
        if (proFaDesc.isExpanded()) {
            proFaDesc.collapse();
        }
        proEnDesc.setText(dataset.get(position).getEnDescription());
        proFaDesc.setText(dataset.get(position).getFaDescription());
        mPro = dataset.get(position);

        // The page listener is set on the indicator, which has the pager registered, and keeps the
        // texts, mPro and the host's back-press position in step with the selected page.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                if (proEnDesc.isExpanded()) {
                    proEnDesc.collapse();
                }
                if (proFaDesc.isExpanded()) {
                    proFaDesc.collapse();
                }
                proEnDesc.setText(dataset.get(i).getEnDescription());
                proFaDesc.setText(dataset.get(i).getFaDescription());
                mPro = dataset.get(i);
                listener.updatePositionForBackPress(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        buyThisProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current page's product and its availability to the host.
                listener.buyProduct(mPro, mPro.isAvailable());

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The pages are this fragment's children, so they go and come back with it.
        fragmentManager = getChildFragmentManager();
        // A host that doesn't implement the listener fails here with a RuntimeException.
        if (context instanceof OnSlidingProductsFragmentInteractionListener) {
            listener = (OnSlidingProductsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends any loading state started in onCreateView; listener is then cleared, which is why
        // proDataProvidedItem checks it for null.
        listener.finishLoading();
        listener = null;
    }

    /**
     * Only single-product loads are requested here, so list results have no effect.
     */
    @Override
    public void proDataProvidedList(ArrayList<MainProduct> products) {

    }

    @Override
    public void proDataProvidedItem(MainProduct product) {
        // A failed load gives null: the loading state ends and the pager stays empty.
        if (product == null) {
            if (listener != null) {
                listener.finishLoading();
            }
            return;
        }
        // The loaded product becomes the whole dataset, while position still comes from the
        // arguments.
        dataset = new ArrayList<>();
        dataset.add(product);
        loadData();
        if (listener != null) {
            listener.finishLoading();
        }
    }

    public interface OnSlidingProductsFragmentInteractionListener {
        void startLoading(String loadingMessage);
        void finishLoading();
        void buyProduct(MainProduct mPro, boolean isAvailable);
        void updatePositionForBackPress(int currentItem);
    }
}
