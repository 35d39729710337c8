/*
 * Shows a list of controls as RecyclerView rows. Each row shows the control's name in its custom
 * font and its image as a tinted AsyncDrawable, with colours taken from the
 * BottomDecorationLayoutProvider. Tapping a row reports that control's id to the ItemListener.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.applayouts.BottomDecorationLayoutProvider;
import com.solrafen.snappii.ui.drawable.AsyncDrawable;
import com.solrafen.snappii.utils.StylingUtils;

import java.util.List;

public class MoreTabAdapter extends RecyclerView.Adapter<MoreTabAdapter.TabViewHolder> {

    private List<Control> controls;

    private final BottomDecorationLayoutProvider layoutProvider;

    private ItemListener itemListener;


    public MoreTabAdapter(List<Control> controls, BottomDecorationLayoutProvider layoutProvider) {
        this.controls = controls;
        this.layoutProvider = layoutProvider;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_row_layout, parent, false);
        return new TabViewHolder(view, layoutProvider);
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {
        holder.bind(controls.get(position));
        // The listener is handed to the holder on every bind, so a listener set later reaches rows
        // as they are rebound.
        holder.setItemListener(itemListener);
    }

    @Override
    public int getItemCount() {
        // A null control list shows no rows.
        return (controls != null) ? controls.size() : 0;
    }

    public interface ItemListener {
        void onItemClick(String viewId);
    }

    public class TabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView iconView;
        private final TextView textView;
        private final BottomDecorationLayoutProvider layoutProvider;
        private String viewId;
        private ItemListener listener;

        /**
         * Text colour, background and the click handler are set once when the row is created; bind
         * only changes the content for each control.
         */
        public TabViewHolder(View itemView, BottomDecorationLayoutProvider layoutProvider) {
            super(itemView);
            this.layoutProvider = layoutProvider;
            iconView = itemView.findViewById(R.id.row_app_icon);
            textView = itemView.findViewById(R.id.row_app_label);
            textView.setTextColor(layoutProvider.getItemTextColor());
            itemView.setBackgroundColor(layoutProvider.getNavigationBackgroundColor());
            itemView.setOnClickListener(this);
        }

        public void bind(Control control) {
            viewId = control.getControlId();
            textView.setText(control.getName());
            Typeface typeFaceOneOf = StylingUtils.getTypeFaceOneOf(control.getCustomFontName());
            textView.setTypeface(typeFaceOneOf);

            // Spaces in the image URL are percent-encoded before the drawable is given the URL.
            String url = control.getImageUrl().replace(" ", "%20");
            Resources resources = iconView.getContext().getResources();
            AsyncDrawable asyncDrawable = new AsyncDrawable(url, resources);
            // The provider's tint list colours the icon.
            asyncDrawable.setTintList(layoutProvider.getItemIconTintList());

            iconView.setImageDrawable(asyncDrawable);
        }

        public void setItemListener(ItemListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // A tap before any listener is set does nothing; viewId is the id of the control last
            // bound to this row.
            if (listener != null) {
                listener.onItemClick(viewId);
            }
        }
    }
}
