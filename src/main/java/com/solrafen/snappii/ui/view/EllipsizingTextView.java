package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text that ends with "…" when it does not fit in its maximum number of lines.
 */
public class EllipsizingTextView extends TextView {

    public EllipsizingTextView(Context context) {
        this(context, null);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the attributes are read, so every instance ellipsizes at the end whatever the
        // XML sets.
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        setSingleLine(maxLines == 1);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
