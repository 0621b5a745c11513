/*
 * Builds a card for one question. It inflates the shared card layout, then inflates the layout for
 * the question's type and places it inside the card's layout_container. The card is inflated
 * against parent without attaching, so it carries parent's layout params and the caller adds it.
 */
package org.cyvotix.android.cyvotix.screens.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.model.Question;

public final class QuestionInflater {
    public static CardView inflateItemForQuestion(Question.Type type, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        CardView cardView = (CardView) inflater.inflate(R.layout.question_item, parent, false);
        LinearLayout container = cardView.findViewById(R.id.layout_container);

        View view = null;
        switch (type) {
            case TEXT:
                // Inflated with the card as the root for layout params but not attached; it is
                // added to the inner container further down.
                view = inflater.inflate(R.layout.question_item_text, cardView, false);
                break;

            case IMAGE:
                view = inflater.inflate(R.layout.question_item_image, cardView, false);
                break;

            case CUSTOM:
                view = inflater.inflate(R.layout.question_item_complex, cardView, false);
                break;

            case PHOTO:
                view = inflater.inflate(R.layout.question_item_photo, cardView, false);
                break;
        }

        // For UNKNOWN no child is added and the card comes back empty.
        if (type != Question.Type.UNKNOWN) {
            container.addView(view);
        }

        return cardView;
    }
}
