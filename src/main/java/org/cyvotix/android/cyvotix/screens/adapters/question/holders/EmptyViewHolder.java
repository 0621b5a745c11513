/*
 * Holder with no views or behaviour of its own; it only passes the card, adapter and app to the
 * base ViewHolder.
 */
package org.cyvotix.android.cyvotix.screens.adapters.question.holders;

import androidx.cardview.widget.CardView;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.screens.adapters.QuestionAdapter;

public class EmptyViewHolder extends ViewHolder {

    public EmptyViewHolder(CardView cardView, QuestionAdapter questionAdapter, App app) {
        super(cardView, questionAdapter, app);
    }
}
