/*
 * An ImageView subclass with no behaviour of its own: each of its three constructors passes its
 * arguments unchanged to the matching ImageView constructor.
 */
package org.cyvotix.android.cyvotix.screens.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
