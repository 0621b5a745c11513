/*
 * Binds an image-choice question by laying out its answer images two to a row, with thumbnails
 * loaded through the app's Picasso. Tapping an image stores an OptionAnswer for that index,
 * collapses the card and moves the adapter on to the next question. If the question has a
 * sequence, an auto-increment checkbox is shown. Checking it opens a dialog to pick a starting
 * answer: OK turns auto-increment on and selects that item, while cancel unchecks the box through
 * mSequenceIndexSelectedListener and rebinds the item. The answer grid is hidden while
 * auto-increment is on.
 */
package org.cyvotix.android.cyvotix.screens.adapters.question.holders;

import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Question;
import org.cyvotix.android.cyvotix.screens.adapters.QuestionAdapter;

public class ImageViewHolder extends ViewHolder {

    private final LinearLayout mLayoutAnswers;
    private final CheckBox mCheckBoxRemember;
    private final CheckBox mCheckBoxAutoIncrement;
    /**
     * Checking auto-increment only opens the dialog; the question's flag is set later by the
     * dialog's OK button. Unchecking clears the flag and shows the answer grid again.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final Question question = getQuestion();

            if (buttonView == mCheckBoxRemember) {

                if (question == null) return;

                question.setRemember(isChecked);

            } else if (buttonView == mCheckBoxAutoIncrement) {

                if (isChecked && question != null) {
                    showSequenceDialog(question, mSequenceIndexSelectedListener, getLayoutPosition(), ImageViewHolder.this);
                }

                if (!isChecked && question != null) {
                    L.log("setting autoincrement false");
                    question.setAutoIncrement(false);
                    mLayoutAnswers.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Because the checked-change listener is attached at this point, setChecked(false) also runs
     * its unchecked branch, which clears the flag and shows the answer grid. No change event fires
     * if the box is already unchecked.
     */
    private final ISequenceIndexSelectedListener mSequenceIndexSelectedListener = new ISequenceIndexSelectedListener() {
        @Override
        public void onNothingSelected() {
            Question question = getQuestion();

            mCheckBoxAutoIncrement.setChecked(false);

            if (question != null) {
                L.log("setting autoincrement false");
                question.setAutoIncrement(false);
            }
        }
    };

    App mApp;

    /**
     * The auto-increment listener is attached only in bindQuestion, after the box's state has been
     * restored.
     */
    public ImageViewHolder(CardView cardView, QuestionAdapter questionAdapter, App app) {
        super(cardView, questionAdapter, app);

        mLayoutAnswers = cardView.findViewById(R.id.layout_answers);
        mCheckBoxRemember = cardView.findViewById(R.id.checkbox_remember);
        mCheckBoxAutoIncrement = cardView.findViewById(R.id.checkbox_auto_increment);

        mCheckBoxRemember.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mApp = app;
    }

    @Override
    public void bindQuestion(final Question question, final int position) {

        // Recycled holders still contain the rows of the previous question, so they are removed
        // before rebuilding.
        mLayoutAnswers.removeAllViews();

        mCheckBoxRemember.setChecked(question.isRemember());

        mCheckBoxAutoIncrement.setVisibility(question.getSequence() == null ? View.GONE : View.VISIBLE);

        // The listener is detached so that restoring the checked state does not open the dialog or
        // change the question.
        mCheckBoxAutoIncrement.setOnCheckedChangeListener(null);
        mCheckBoxAutoIncrement.setChecked(question.isAutoIncrement());
        mCheckBoxAutoIncrement.setOnCheckedChangeListener(mOnCheckedChangeListener);

        ArrayList<Question.QuestionImage> questionImages = question.valuesAsImages();

        LayoutInflater inflater = LayoutInflater.from(mCardView.getContext());

        if (question.isAutoIncrement()) {
            mLayoutAnswers.setVisibility(View.GONE);
        } else {
            mLayoutAnswers.setVisibility(View.VISIBLE);
        }

        ViewGroup imageDoubleItem = null;

        // An even index inflates a new row and fills its first cell, and the next odd index fills
        // the second cell. When the last item has an even index, the row's child at index 1 is
        // removed. For example, 3 images give the rows [0,1] and [2].
        for (int i = 0; i < questionImages.size(); i++) {

            LinearLayout imageItem;
            ImageView imageView;
            TextView textView;

            // even items start a new row and fill its left cell, odd items fill the right cell
            if (i % 2 == 0) {
                imageDoubleItem = (ViewGroup) inflater.inflate(R.layout.question_tablerow_image_double, mLayoutAnswers, false);
                mLayoutAnswers.addView(imageDoubleItem);
                imageItem = imageDoubleItem.findViewById(R.id.image_option_first);
                imageView = imageItem.findViewById(R.id.iv_option_first);
                textView = imageItem.findViewById(R.id.tv_option_first);

                if (i == questionImages.size() - 1) {
                    imageDoubleItem.removeViewAt(1);
                }

            } else if (imageDoubleItem != null) {

                imageItem = imageDoubleItem.findViewById(R.id.image_option_second);
                imageView = imageItem.findViewById(R.id.iv_option_second);
                textView = imageItem.findViewById(R.id.tv_option_second);

            } else {
                imageItem = null;
                imageView = null;
                textView = null;
            }
            if (imageView == null || textView == null) {
                continue;
            }

            final String questionImageText = questionImages.get(i).getAnswer();

            // The tag holds the item's index, which the click listener reads back as both the
            // value and the index it passes on.
            imageItem.setTag(i);
            imageItem.setContentDescription(questionImageText);
            imageView.setTag(i);

            textView.setText(questionImageText);

            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemIndex = (Integer) v.getTag();
                    final int itemValue = (Integer) v.getTag();
                    onTextItemSelected(ImageViewHolder.this, position, itemValue, itemIndex, question);
                }
            };

            imageItem.setOnClickListener(onClickListener);
            imageView.setOnClickListener(onClickListener);

            L.log("%s: loading image url", questionImages.get(i).getThumb());
            // The placeholder is also used on load failure. fit().centerInside() scales the image
            // to the view's bounds without cropping.
            mApp.getPicasso(questionImages.get(i).getThumb())
                    .placeholder(R.drawable.photoq_image_placeholder)
                    .error(R.drawable.photoq_image_placeholder)
                    .fit()
                    .centerInside()
                    .into(imageView);
        }

        super.bindQuestion(question, position);
    }

    /**
     * Each comma-separated element of the sequence becomes one list entry, labelled with a 1-based
     * counter and the answer text at the same position. Entries beyond the number of answers are
     * skipped. The preselected entry is the stored answer's sequence index, falling back to 0 when
     * there is no answer or the index is outside getSequenceInt. Any stored answer must be an
     * OptionAnswer for the cast to succeed.
     */
    public void showSequenceDialog(final Question question, final ISequenceIndexSelectedListener callback, final int layoutPos, final ViewHolder vh) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mQuestionAdapter.mMeasurementQuestionScreen.getMainActivity(), R.style.AlertDialogStyle);

        String[] sequence = question.getSequence().split(",");

        ArrayList<Spanned> items = new ArrayList<>();
        Question.OptionAnswer answer = (Question.OptionAnswer) question.getAnswer();
        int selectedIndex = 0;
        if (answer != null) {
            selectedIndex = answer.getSelectedSequenceIndex();
        }
        L.log("selected sequence pos of answer: %d", selectedIndex);
        if (selectedIndex >= question.getSequenceInt().length || selectedIndex < 0) {
            selectedIndex = 0;
        }
        int seqId = 0;
        for (String sequenceIdx : sequence) {
            if (seqId >= question.getAnswers().size()) {
                L.log("sequence idx out of range: %d", seqId);
                continue;
            }
            String answerText = question.valuesAsImages().get(seqId).getAnswer();
            try {
                seqId++;
                items.add(Html.fromHtml("<b><font color='#fc7351'>" + seqId + "</font></b>" + "  " + "<b>" + answerText + "</b>"));
            } catch (NumberFormatException e) {
                L.log("cannot parse sequence idx: %s", sequenceIdx);
            }
        }

        // Cancelling reports the lack of a choice and then rebinds the item so the card reflects
        // the unchecked state.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                callback.onNothingSelected();
                mQuestionAdapter.notifyItemChanged(layoutPos);
            }
        });

        builder.setTitle("Select starting point answer for auto increment\n");
        // With no item listener, a tap only moves the check mark; the chosen entry is read when OK
        // is pressed.
        builder.setSingleChoiceItems(items.toArray(new Spanned[0]), selectedIndex, null);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checked list position is mapped through getSequenceInt to the item value.
                // For example, position 1 in [2,0,1] gives itemValue 0. An out-of-range position
                // returns without setting auto-increment.
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                L.log("sequence: %s", question.getSequence());
                L.log("sel: %d", selectedPosition);

                int[] seqn = question.getSequenceInt();
                if (selectedPosition >= seqn.length || selectedPosition < 0) {
                    return;
                }
                int itemValue = seqn[selectedPosition];

                question.setAutoIncrement(true);
                onTextItemSelected(vh, layoutPos, itemValue, selectedPosition, question);
            }
        });

        builder.create().show();
    }

    /**
     * The answer is stored and the card collapsed only when itemValue is a valid image index. The
     * answer text and the OptionAnswer both use itemIndex. The screen's onItemSelected is called
     * in every case, with empty text when the value is out of range. The order is: store the
     * answer, update the holder, collapse both the holder and the question, rebind, then move the
     * adapter on with selectNext.
     */
    private void onTextItemSelected(final ViewHolder holder, int position, int itemValue, int itemIndex, Question question) {
        String answerText = "";
        if (itemValue >= 0 && itemValue < question.valuesAsImages().size()) {
            answerText = question.valuesAsImages().get(itemIndex).getAnswer();
            question.setAnswer(question.new OptionAnswer(itemIndex));
            holder.setAnswer(question);
            holder.mCollapsed = true;
            question.setCollapsed(true);
            mQuestionAdapter.notifyItemChanged(position);
            mQuestionAdapter.selectNext();
        }
        mQuestionAdapter.mMeasurementQuestionScreen.onItemSelected(itemValue, answerText);
    }
}
