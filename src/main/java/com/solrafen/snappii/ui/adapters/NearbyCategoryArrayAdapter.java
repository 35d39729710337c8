/*
 * Shows nearby categories in a list, each row holding the category's name and an icon loaded
 * through ImageLoader. Rows are reused through convertView. Every call sets the row's background,
 * typeface, text colour, name and icon again, so a recycled row keeps none of these from its
 * previous position.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.List;

/**
 * Class for displaying nearby categories in a list
 */
public class NearbyCategoryArrayAdapter extends ArrayAdapter<Category>
{
    private final Context context;
    private final List<Category> values;
    private Config config;

    public NearbyCategoryArrayAdapter(Context context, List<Category> values)
    {
        super(context, R.layout.nearby_category_row_layout, values);
        this.context = context;
        this.values = values;
        config = SnappiiApplication.getConfig();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent)
    {
        if (rowView==null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.nearby_category_row_layout, parent, false);
        }

        AppTheme appTheme = SnappiiApplication.getAppTheme();

        // Even rows take the list background colour and odd rows the alternate one; this is set on
        // every call because a reused row may have held the other colour.
        if(position % 2 == 0)
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
        else
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));

        Typeface appTypeFace = StylingUtils.getAppTypeFace();

        TextView categoryName = rowView.findViewById(R.id.nearby_category_name);
        categoryName.setTypeface(appTypeFace);

        ImageView categoryIcon = rowView.findViewById(R.id.nearby_category_icon);

        categoryName.setText(values.get(position).getName());
        // Category names use the list header colour rather than the list text colour.
        categoryName.setTextColor(appTheme.getListHeaderColor());
        String icon = values.get(position).getIcon();
        // The icon value is passed to the loader unchanged and loaded into this row's image view.
        ImageLoader.getInstance().displayImage(icon, categoryIcon);

        return rowView;
    }
}
