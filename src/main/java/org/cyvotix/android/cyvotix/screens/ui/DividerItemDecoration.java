/*
 * Draws a horizontal divider drawable below every child view currently attached to a RecyclerView.
 * The drawable is loaded once in the constructor, and onDrawOver then moves and redraws that same
 * instance for each child, spanning the list's width inside its left and right padding.
 */
package org.cyvotix.android.cyvotix.screens.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.cyvotix.android.cyvotix.R;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public DividerItemDecoration(Context context) {
        // Loaded once and reused for every child on every frame, so its intrinsic height sets the
        // divider thickness.
        mDivider = context.getResources().getDrawable(R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The divider stays inside the horizontal padding; for example, width 1080 with 16 px
        // padding on each side gives a span from 16 to 1064.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();

            // The divider starts after the child's bottom margin rather than at the child's edge.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(canvas);
        }
    }
}
