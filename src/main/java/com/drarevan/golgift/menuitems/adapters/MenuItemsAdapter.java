package com.drarevan.golgift.menuitems.adapters;

import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.menuitems.handlers.Authentication;

/**
 * Draws the menu from parallel string and icon arrays. Array entries 0 and 1 share row 0, chosen
 * by login state, so the menu shows one row fewer than the arrays hold.
 */
public class MenuItemsAdapter extends RecyclerView.Adapter<MenuItemsAdapter.ViewHolder> {
    public String[] itemsText;
    public TypedArray itemsIcon;
    public OnMenuItemClickListener listener;
    /**
     * Row last tapped; used to clear its highlight when another row is tapped or deactivateItem is
     * called.
     */
    public RelativeLayout preSelected = null;

    /**
     * Both resource arrays must have the same length and order, since one row index reads the same
     * slot from each.
     */
    public MenuItemsAdapter(){
        itemsText = ThisApp.getContext().getResources().getStringArray(R.array.menu_items_text);
        itemsIcon = ThisApp.getContext().getResources().obtainTypedArray(R.array.menu_items_icon);
    }
    public void setListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }
    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Row 0 shows entry 1 when logged in and entry 0 when not; every other row shows entry
        // position + 1.
        if (position == 0) {
            if (checkLoginStatus()) {
                holder.menuItemImageView.setImageResource(itemsIcon.getResourceId(position + 1, -1));
                holder.menuItemTextView.setText(itemsText[position + 1]);

            } else {
                holder.menuItemImageView.setImageResource(itemsIcon.getResourceId(position, -1));
                holder.menuItemTextView.setText(itemsText[position]);
            }
            // Row 0 never shows a bottom border.
            holder.menuItemBottomBorder.setVisibility(View.GONE);
        } else {
            holder.menuItemImageView.setImageResource(itemsIcon.getResourceId(position + 1, -1));
            holder.menuItemTextView.setText(itemsText[position + 1]);
            // Row 3 is the only row with a bottom border; it is shown again here, as a recycled
            // holder may have it hidden.
            if( position != 3){
                holder.menuItemBottomBorder.setVisibility(View.GONE);
            } else {
                holder.menuItemBottomBorder.setVisibility(View.VISIBLE);
            }

        }

        holder.menuItemRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (preSelected != null) {
                    preSelected.setBackgroundColor(ThisApp.getContext().getResources().getColor(R.color.defaultBackground));
                }

                holder.menuItemRelativeLayout.setBackgroundColor(ThisApp.getContext().getResources().getColor(R.color.menu_hover_color));

                preSelected = holder.menuItemRelativeLayout;

                // The login state is read again at click time, so it can differ from the state
                // used when this row was bound; listener must be set before any click.
                listener.onMenuItemClick(position, checkLoginStatus());

            }
        });


    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // One fewer than the arrays, because entries 0 and 1 share row 0; an array of 4 strings
        // gives 3 rows.
        return itemsText.length - 1;
    }

    private boolean checkLoginStatus() {
        return Authentication.instance.isLoggedIn();
    }

    /**
     * Clears the highlight of the last tapped row but keeps the reference.
     */
    public void deactivateItem() {
        if (preSelected != null) {
            preSelected.setBackgroundColor(ThisApp.getContext().getResources().getColor(R.color.defaultBackground));

        }

    }

    /**
     * OnMenuItemClickListener for Activity and Fragment
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int menuItemNo, boolean isLoggedIn);
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout menuItemRelativeLayout;

        public ImageView menuItemImageView;
        public TextView menuItemTextView;
        public View menuItemBottomBorder;


        public ViewHolder(View v) {
            super(v);
            menuItemRelativeLayout = (RelativeLayout) v.findViewById(R.id.menu_item_relativelayout);
            menuItemImageView = (ImageView) v.findViewById(R.id.menu_item_image);
            menuItemTextView = (TextView) v.findViewById(R.id.menu_item_text);
            menuItemBottomBorder = (View) v.findViewById(R.id.menu_item_border);
        }
    }
}
