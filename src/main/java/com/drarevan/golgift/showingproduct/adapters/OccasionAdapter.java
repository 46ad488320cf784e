/*
 * Shows occasion tags in a RecyclerView, each item with a remote image, a title and a background
 * tint taken from the tag. onCreateViewHolder inflates the item layout, and the ViewHolder looks
 * up its views and the tintable background layer once. onBindViewHolder fills them for a position
 * and sets a click that hands the tag's code to the listener given to setListener.
 */
package com.drarevan.golgift.showingproduct.adapters;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.Tag;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class OccasionAdapter extends RecyclerView.Adapter<OccasionAdapter.ViewHolder> {

    /**
     * Begins as the adapter's own copy of the constructor list; after setDataset it is the
     * caller's list itself, shared by reference.
     */
    private ArrayList<Tag> dataset = new ArrayList<>();
    public OnOccItemClickListener listener;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout itemRelativeLayout;
        public GradientDrawable shape;
        public TextView titleTextView;
        public ImageView imgImageView;

        public ViewHolder(View v) {
            super(v);
            itemRelativeLayout = (RelativeLayout) v.findViewById(R.id.occasion_item_layout);
            LayerDrawable background = (LayerDrawable) itemRelativeLayout.getBackground();
            // Both casts need the item background to be a LayerDrawable with a GradientDrawable
            // layer of this id; only that layer is recolored per row.
            shape = (GradientDrawable) background.findDrawableByLayerId(R.id.itemRelativeLayout);
            titleTextView = (TextView) v.findViewById(R.id.occasion_item_title);
            imgImageView = (ImageView) v.findViewById(R.id.occasion_item_image);
        }
    }

    /**
     * Copying here means edits to myDataset after construction do not reach the adapter.
     */
    public OccasionAdapter(ArrayList<Tag> myDataset) {
        dataset.clear();
        dataset.addAll(myDataset);
    }

    public void setListener(OccasionAdapter.OnOccItemClickListener listener) {
        this.listener = listener;
    }

    public void setDataset(ArrayList<Tag> dataset) {
        // Swaps in the caller's list without copying and redraws all rows.
        this.dataset = dataset;
        notifyDataSetChanged();
    }

    @Override
    public OccasionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_occasion, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The default drawable, rounded with radius 20, stands in as the thumbnail while the tag's
        // own image loads.
        DrawableRequestBuilder<Integer> thumbnail = Glide.with(ThisApp.getContext()).load(R.drawable.tag_category_default).bitmapTransform(
                new FitCenter(ThisApp.getContext()),
                new RoundedCornersTransformation(ThisApp.getContext(), 20, 0));

        // The tag's image is fitted and then rounded with radius 5 and margin 0 before going into
        // this row.
        Glide.with(ThisApp.getContext())
                .load(dataset.get(position).getImage().getUrl()).bitmapTransform(
                new FitCenter(ThisApp.getContext()),
                new RoundedCornersTransformation(ThisApp.getContext(), 5, 0))
                .thumbnail(thumbnail)
                .into(holder.imgImageView);

        holder.titleTextView.setText(dataset.get(position).getTitle());
        holder.shape.setColor(dataset.get(position).getColor());

        // Set again on each bind so a recycled row sends the code of the tag it shows now;
        // position is fixed when the row is bound, and setListener must already have been called.
        holder.itemRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onOccItemClick(dataset.get(position).getCode());
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    public interface OnOccItemClickListener {
        void onOccItemClick(String code);
    }
}
