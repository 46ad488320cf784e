/*
 * Shows categories in a RecyclerView, one inflated item per entry, each with a remote image, a
 * name and a background tint taken from the category. onCreateViewHolder inflates the item layout,
 * and the ViewHolder finds its views and the tintable background layer once. onBindViewHolder then
 * fills those views for a position and sets a click that passes the category's id, turned into a
 * string, to the listener given to setListener.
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
import com.drarevan.golgift.model.Category;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    /**
     * Starts as a private copy of the constructor's list; setDataset later stores the caller's own
     * list by reference, so the caller and the adapter then share it.
     */
    private ArrayList<Category> dataset = new ArrayList<>();
    public OnCatItemClickListener listener;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout itemRelativeLayout;
        public GradientDrawable shape;
        public TextView titleTextView;
        public ImageView imgImageView;

        public ViewHolder(View v) {
            super(v);
            itemRelativeLayout = (RelativeLayout) v.findViewById(R.id.category_item_layout);
            LayerDrawable background = (LayerDrawable) itemRelativeLayout.getBackground();
            // The item background must be a LayerDrawable holding a GradientDrawable layer with
            // this id, or these casts throw; keeping that layer lets each bind recolor only it.
            shape = (GradientDrawable) background.findDrawableByLayerId(R.id.itemRelativeLayout);
            titleTextView = (TextView) v.findViewById(R.id.category_item_title);
            imgImageView = (ImageView) v.findViewById(R.id.category_item_image);
        }
    }

    /**
     * Copies the items into the adapter's own list, so later changes the caller makes to myDataset
     * are not seen here.
     */
    public CategoryAdapter(ArrayList<Category> myDataset) {
        dataset.clear();
        dataset.addAll(myDataset);
    }

    public void setListener(CategoryAdapter.OnCatItemClickListener listener) {
        this.listener = listener;
    }

    public void setDataset(ArrayList<Category> dataset) {
        // No copy is made, and every row is redrawn.
        this.dataset = dataset;
        notifyDataSetChanged();
    }

    @Override
    public CategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A local placeholder, fitted and rounded the same way, is shown as the thumbnail until
        // this row's remote image arrives.
        DrawableRequestBuilder<Integer> thumbnail = Glide.with(ThisApp.getContext()).load(R.drawable.tag_category_default).bitmapTransform(
                new FitCenter(ThisApp.getContext()),
                new RoundedCornersTransformation(ThisApp.getContext(), 20, 0));

        // The URL comes from the category at this position; this request rounds corners with
        // radius 5 and margin 0, against 20 for the placeholder.
        Glide.with(ThisApp.getContext())
                .load(dataset.get(position).getImage().getUrl()).bitmapTransform(
                new FitCenter(ThisApp.getContext()),
                new RoundedCornersTransformation(ThisApp.getContext(), 5, 0))
                .thumbnail(thumbnail)
                .into(holder.imgImageView);

        holder.titleTextView.setText(dataset.get(position).getName());
        holder.shape.setColor(dataset.get(position).getColor());

        // A new click listener is set on every bind, so a recycled row reports the category it
        // shows now, using the position captured at bind time; setListener must have been called
        // before any click.
        holder.itemRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCatItemClick(String.valueOf(dataset.get(position).getId()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    public interface OnCatItemClickListener {
        void onCatItemClick(String catId);
    }
}
