package com.drarevan.golgift.showingproduct.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.drarevan.golgift.R;
import com.drarevan.golgift.model.MainProduct;
import com.drarevan.golgift.model.SlideShow;
import com.drarevan.golgift.showingproduct.adapters.ProductAdapter;
import com.drarevan.golgift.showingproduct.provider.ProductProvider;
import com.drarevan.golgift.showingproduct.provider.SlideshowProvider;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import java.util.ArrayList;

/**
 * Builds the featured screen, a slide carousel above a product list, from two separate providers
 * started in onCreateView. Each provider callback sets its own flag. Whichever callback arrives
 * second calls finishLoading, so the loading state ends only when both loads are done. Taps are
 * forwarded to the host: a product tap sends the list and position, and a slide tap sends the
 * slide's target id and type.
 */
public class FeaturedFragment extends Fragment implements ProductProvider.ProductProviderListener,
        ProductAdapter.OnProItemClickListener,
        SlideshowProvider.SlideshowProviderListener{

    private OnProductOrSlideClickListener listener;

    private ArrayList<MainProduct> pDataset = new ArrayList<>();

    private ProductAdapter proAdapter;

    private CarouselView carouselSlideshow;

    /**
     * Each flag records that its load has delivered. Together they decide which callback ends the
     * loading state.
     */
    private boolean slidesLoaded = false;
    private boolean productsLoaded = false;

    public FeaturedFragment() {
    }

    public static FeaturedFragment newInstance() {
        FeaturedFragment fragment = new FeaturedFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        listener.startLoading("Retrieving products data ...");

        // The flags are reset for each new view, so a recreated view waits for both fresh loads
        // instead of finishing on flags left from the previous view.
        slidesLoaded = false;
        productsLoaded = false;
        View parent = inflater.inflate(R.layout.fragment_featured, container, false);

        carouselSlideshow = (CarouselView) parent.findViewById(R.id.fragment_featured_carouselview);

        final RecyclerView proRecyclerView = (RecyclerView) parent.findViewById(R.id.fragment_featured_recycler_view);

        proRecyclerView.setNestedScrollingEnabled(false);

        proRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager proLayoutManager = new LinearLayoutManager(getContext());
        proRecyclerView.setLayoutManager(proLayoutManager);

        // The adapter starts on the empty list, and proDataProvidedList replaces it with the
        // loaded products.
        proAdapter = new ProductAdapter(pDataset);
        proAdapter.setListener(this);
        proRecyclerView.setAdapter(proAdapter);

        SlideshowProvider sldshwProvider = new SlideshowProvider();
        sldshwProvider.setListener(this);
        sldshwProvider.loadMainSlides();

        ProductProvider proProvider = new ProductProvider();
        proProvider.setListener(this);
        // The products shown here are those of the tag type passed as the string "2".
        proProvider.loadProductsOfTagType("2");

        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnProductOrSlideClickListener){
            listener = (OnProductOrSlideClickListener) context;
        }else{
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the loading state on detach whether or not both loads finished, then drops the host
        // reference.
        listener.finishLoading();
        listener = null;
    }

    @Override
    public void proDataProvidedList(ArrayList<MainProduct> products) {
        // The flag is set before the check, so if the slides are already in, this call ends the
        // loading state.
        productsLoaded = true;

        proAdapter.setDataset(products);
        if(slidesLoaded && listener != null) {
            listener.finishLoading();
        }
    }

    @Override
    public void proDataProvidedItem(MainProduct product) {
    }

    @Override
    public void slideDataProvided(final ArrayList<SlideShow> dataset) {
        slidesLoaded = true;
        // The carousel builds each page on demand. position indexes into the slide list captured
        // from this callback.
        carouselSlideshow.setViewListener(new ViewListener() {
            @Override
            public View setViewForPosition(final int position) {
                View slideview = LayoutInflater.from(getActivity()).inflate(R.layout.item_a_slide, null);
                final ImageView slideImageView = (ImageView) slideview.findViewById(R.id.image_slide);

                String url = dataset.get(position).getImage().getUrl();

                // Once a slide bitmap loads, the carousel is resized to its current width and a
                // height that keeps the image's aspect ratio. For example, an 800x400 bitmap in a
                // 1080-pixel-wide carousel gives a ratio of 0.5 and a height of 540.
                SimpleTarget target = new SimpleTarget<GlideBitmapDrawable>() {
                    @Override
                    public void onResourceReady(GlideBitmapDrawable resource, GlideAnimation glideAnimation) {
                        Bitmap bmp = resource.getBitmap();
                        double ratio = (double) bmp.getHeight() / (double) bmp.getWidth();
                        double width = carouselSlideshow.getWidth();
                        slideImageView.setImageBitmap(resource.getBitmap());
                        carouselSlideshow.setLayoutParams(new LinearLayout.LayoutParams((int) Math.floor(width), (int) Math.floor(width * ratio)));
                    }
                };

                // The placeholder stays in the image view until the target's onResourceReady sets
                // the loaded bitmap.
                Glide.with(getActivity()).load(url)
                        .placeholder(R.drawable.slideshow_default)
                        .into(target);

                slideImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The slide's target id and type are read from the captured list at click
                        // time, using the page's position.
                        listener.onSlideSelected(dataset.get(position).getTargetId(), dataset.get(position).getType());
                    }
                });
                return slideview;
            }
        });
        // The page count comes from the list size, so an empty list leaves the carousel with no
        // pages.
        carouselSlideshow.setPageCount(dataset.size());

        // Mirrors the check in proDataProvidedList, so whichever of the two loads finishes last
        // ends the loading state.
        if(productsLoaded && listener != null) {
            listener.finishLoading();
        }

    }

    @Override
    public void onProItemClick(ArrayList<MainProduct> dataset, int position) {
        listener.onProductSelected(dataset, position);
    }

    public interface OnProductOrSlideClickListener {
        void onProductSelected(ArrayList<MainProduct> products, int position);
        void onSlideSelected(String targetId, SlideShow.Type type);
        void startLoading(String message);
        void finishLoading();
    }
}
