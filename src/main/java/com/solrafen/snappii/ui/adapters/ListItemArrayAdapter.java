/*
 * Builds each list row by hand from a set of cell controls, starting with an alternating theme
 * background. For each control, a Label becomes an EllipsizingTextView showing the item field
 * named by the control's text. An Image becomes an ImageView loaded from the item field named by
 * the control's URL. Each cell is placed inside the row's RelativeLayout, using its frame for size
 * and for left and top margins. Any failure while building a row is logged, and the row as built
 * so far is returned.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ListFieldControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.view.EllipsizingTextView;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SListItem;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for displaying list items in a view
 */
public class ListItemArrayAdapter extends ArrayAdapter<SListItem>
{
    private static final String TAG = ListItemArrayAdapter.class.getName();

    private final Context context;
    private final List<SListItem> values;
    private final List<ListFieldControl> cellControls;
    private Config config;

    public ListItemArrayAdapter(Context context, List<SListItem> values, List<ListFieldControl> cellControls)
    {
        super(context, R.layout.list_item_row_layout, values);
        this.context = context;
        this.values = values;
        this.cellControls = cellControls;
        config = SnappiiApplication.getConfig();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions are type 0 and odd ones type 1, matching the two alternating backgrounds.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = null;
        AppTheme appTheme = SnappiiApplication.getAppTheme();

        try{
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused, so cells added to
            // an earlier row never carry over into this one.
            rowView = inflater.inflate(R.layout.list_item_row_layout, parent, false);


            if(position % 2 == 0)
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
            else
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));

            RelativeLayout listItemLayout = rowView.findViewById(R.id.list_item_layout);
            final Typeface appTypeFace = StylingUtils.getAppTypeFace();

            // Control types other than "Label" and "Image" add nothing to the row.
            for(ListFieldControl fieldControl : cellControls)
            {
                String controlType = fieldControl.getControlType();
                SnappiiFrame frame = fieldControl.getFrame();

                if("Label".equals(controlType))
                {
                    final EllipsizingTextView subTextView = new EllipsizingTextView(context);
                    subTextView.setText(values.get(position).getFieldByTag(fieldControl.getText()));
                    subTextView.setGravity(Gravity.LEFT);

                    // Only the "<Header1>" field uses the header colour; every other label uses
                    // the list text colour.
                    if("<Header1>".equals(fieldControl.getText())) {
                        subTextView.setTextColor(appTheme.getListHeaderColor());
                    } else {
                        subTextView.setTextColor(appTheme.getListTextColor());
                    }

                    subTextView.setTypeface(appTypeFace);
                    // The font size arrives as a string and is applied in pixels at 90%, so "20"
                    // becomes 18px.
                    subTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float.parseFloat(fieldControl.getFontSize()) * 0.9f));

                    // Frame values are truncated to whole pixels, so a width of 120.7 gives 120.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)frame.getWidth(), (int)frame.getHeight());
                    params.leftMargin = (int)frame.getLeft();
                    params.topMargin = (int)frame.getTop();

                    //Set MaxLines to an Integer rather than infinity, limited to what fits in the frame
                    int maxLines = (int)(fieldControl.getFrame().getHeight() / subTextView.getLineHeight());
                    // A frame shorter than one line would give 0, which is raised to 1 so the
                    // label still shows text.
                    if (maxLines == 0) {
                        maxLines = 1;
                    }
                    subTextView.setMaxLines(maxLines);
                    listItemLayout.addView(subTextView, params);
                }
                else if("Image".equals(controlType))
                {
                    ImageView listImage = new ImageView(context);
                    listImage.setAdjustViewBounds(true);
                    listImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Spaces in the field value are percent-encoded before loading, and a blank
                    // result skips loading and leaves the image empty.
                    String url = values.get(position).getFieldByTag(fieldControl.getUrl()).replace(" ", "%20");
                    if (StringUtils.isNotBlank(url)) {
                        ImageLoader.getInstance().displayImage(url, listImage);
                    }
                    RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams((int)frame.getWidth(), (int)frame.getHeight());
                    imageLayoutParams.leftMargin = (int)frame.getLeft();
                    imageLayoutParams.topMargin = (int)frame.getTop();
                    listItemLayout.addView(listImage, imageLayoutParams);
                }
            }
        }
        catch (Exception exc)
        {
            // Catching here keeps one bad cell from ending the row; the row is returned with only
            // the cells added before the error.
            Log.e(TAG, "List Item Adapter: Message = " + exc.getMessage() + "; " + com.solrafen.snappii.utils.Error.getExceptionDetails(exc));
        }

        return rowView;
    }
}
