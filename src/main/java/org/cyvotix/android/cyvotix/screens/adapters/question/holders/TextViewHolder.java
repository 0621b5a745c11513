/*
 * Renders a question's answer options as a grid of buttons, two per row. A tap stores the chosen
 * option as the answer, collapses the card, refreshes its row and asks the adapter to select the
 * next question. Two checkboxes write the question's remember and auto-increment flags. Checking
 * auto-increment opens a dialog listing the question's sequence; confirming it stores the picked
 * position as the answer, sets the flag and reports the sequence value and label to the
 * measurement screen. While auto-increment is on, the answer grid is hidden.
 */
package org.cyvotix.android.cyvotix.screens.adapters.question.holders;

import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Question;
import org.cyvotix.android.cyvotix.screens.adapters.QuestionAdapter;

public class TextViewHolder extends ViewHolder {

    private final LinearLayout mLayoutAnswers;
    private final CheckBox mCheckBoxRemember;
    private final CheckBox mCheckBoxAutoIncrement;
    QuestionAdapter mQuestionAdapter;


    /**
     * Runs when the sequence dialog is cancelled. Unchecking the box re-enters
     * mOnCheckedChangeListener with isChecked false, which clears the flag again and shows the
     * answer grid.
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

    /**
     * Both checkboxes share this listener and are told apart by identity. Checking auto-increment
     * does not set the flag here; the flag is only set when the dialog's OK is pressed with a
     * valid position.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Question question = getQuestion();
            if (buttonView == mCheckBoxRemember) {
                if (question == null) return;
                question.setRemember(isChecked);
            } else if (buttonView == mCheckBoxAutoIncrement) {
                if (isChecked && question != null) {
                    showSequenceDialog(question, mSequenceIndexSelectedListener, getLayoutPosition(), TextViewHolder.this);
                }

                if (!isChecked && question != null) {
                    L.log("setting autoincrement false");
                    question.setAutoIncrement(false);
                    // The grid is shown again because bindQuestion hides it while auto-increment
                    // is on.
                    mLayoutAnswers.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public TextViewHolder(CardView v, QuestionAdapter questionAdapter, App app) {
        super(v, questionAdapter, app);
        mQuestionAdapter = questionAdapter;
        mLayoutAnswers = v.findViewById(R.id.layout_answers);

        mCheckBoxRemember = v.findViewById(R.id.checkbox_remember);
        mCheckBoxRemember.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mCheckBoxAutoIncrement = v.findViewById(R.id.checkbox_auto_increment);
        mCheckBoxAutoIncrement.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    @Override
    public void bindQuestion(final Question question, final int position) {
        mLayoutAnswers.setContentDescription(question.getLabel());
        // A recycled holder still holds the rows of its previous question, so they are removed
        // before the rows are rebuilt.
        mLayoutAnswers.removeAllViews();
        mLayoutAnswers.invalidate();
        mCheckBoxRemember.setChecked(question.isRemember());
        // The box only appears for questions that have a sequence, which showSequenceDialog splits
        // on commas.
        mCheckBoxAutoIncrement.setVisibility(question.getSequence() == null ? View.GONE : View.VISIBLE);
        // The listener is detached while the saved state is restored, so that setChecked during
        // binding neither opens the sequence dialog nor clears the flag.
        mCheckBoxAutoIncrement.setOnCheckedChangeListener(null);
        mCheckBoxAutoIncrement.setChecked(question.isAutoIncrement());
        mCheckBoxAutoIncrement.setOnCheckedChangeListener(mOnCheckedChangeListener);

        LayoutInflater inflater = LayoutInflater.from(mCardView.getContext());
        final ArrayList<String> answers = question.valuesAsStringArray();

        // we add two items at a time so a row is one Linearlayout with 2 buttons
        View parent = null;
        Button button;

        if (question.isAutoIncrement()) {
            mLayoutAnswers.setVisibility(View.GONE);
        } else {
            mLayoutAnswers.setVisibility(View.VISIBLE);
        }
        // Worked example with 5 answers: i=0, 2 and 4 each inflate a row, and i=1 and 3 fill
        // bt_second of the current row. At i=4, the last index, child 1 of the row is removed,
        // which gives the rows [a,b], [c,d], [e].
        for (int i = 0; i < answers.size(); i++) {
            button = null;
            if (i % 2 == 0) {
                parent = inflater.inflate(R.layout.question_tablerow_double, mLayoutAnswers, false);
                mLayoutAnswers.addView(parent);
                button = parent.findViewById(R.id.bt_first);
                // With an odd count the last row holds a single answer, so the row's child at
                // index 1 is dropped.
                if (i == answers.size() - 1) {
                    ((ViewGroup) parent).removeViewAt(1);
                }
            } else {
                if (parent != null)
                    button = parent.findViewById(R.id.bt_second);
            }
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int answerIndex = (int) view.getTag();
                    onTextItemSelected(TextViewHolder.this, position, answerIndex, question);
                }
            };

            // A null button returns from the whole method, so the remaining answers and
            // super.bindQuestion are skipped.
            if (button == null) return;
            String answer = answers.get(i);
            button.setText(answers.get(i));
            // The tag carries the answer index, which the click listener reads back.
            button.setTag(i);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize(answer));
            button.setOnClickListener(onClickListener);

        }

        mLayoutAnswers.getParent().requestLayout();
        super.bindQuestion(question, position);
    }

    /**
     * Longer answers get smaller text in sp: "ab" gives 30, "abcde" gives 25, a 14-character
     * answer gives 18, and 15 or more characters give 14.
     */
    private float fontSize(String answer) {
        if (answer.length() < 3) {
            return 30f;
        } else if (answer.length() < 6) {
            return 25f;
        } else if (answer.length() < 15) {
            return 18f;
        } else {
            return 14f;
        }
    }


    /**
     * called when item (text) is selected
     */
    @SuppressWarnings("unchecked")
    private void onTextItemSelected(ViewHolder viewHolder, final int position, int value, Question questionOption) {
        // Indices outside the answer list are ignored and nothing is stored.
        if (value < 0 || value >= questionOption.valuesAsStringArray().size()) return;
        Question.OptionAnswer answer = questionOption.new OptionAnswer(value);
        // For a direct tap the sequence index equals the answer index, so a later sequence dialog
        // preselects this answer.
        answer.setSelectedSequenceIndex(value);
        questionOption.setAnswer(answer);
        // set answer for old question
        viewHolder.setAnswer(questionOption);
        // collapse old question
        viewHolder.mCollapsed = true;
        questionOption.setCollapsed(true);

        // The row is redrawn collapsed with its new subtitle before selectNext moves on.
        mQuestionAdapter.notifyItemChanged(position);

        mQuestionAdapter.selectNext();
    }


    /**
     * Builds a single-choice list with one "n  answer" entry per sequence element while answers
     * remain, and preselects the stored answer's sequence index. Cancel calls onCancelListener and
     * refreshes the row. OK reads the checked position, maps it through getSequenceInt and passes
     * both to the five-argument onTextItemSelected.
     */
    public void showSequenceDialog(Question question, ISequenceIndexSelectedListener onCancelListener,
                                   final int layoutPos,
                                   ViewHolder vh) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mQuestionAdapter.mMeasurementQuestionScreen.getMainActivity(), R.style.AlertDialogStyle);
        String[] sequence = question.getSequence().split(",");
        ArrayList<CharSequence> charSequenceArrayList = new ArrayList<>();
        int selected = 0;


        Question.OptionAnswer answer = (Question.OptionAnswer) question.getAnswer();
        if (answer != null) selected = answer.getSelectedSequenceIndex();
        L.log("selected sequence pos of answer: %d", selected);


        // A stored index outside getSequenceInt falls back to the first entry; for example, index
        // 7 with 4 entries becomes 0.
        if (selected >= question.getSequenceInt().length || selected < 0) {
            selected = 0;
        }

        int answerIdx = 0;
        // one entry per sequence element, as long as there are answers left
        for (String s : sequence) {
            // When the sequence has more elements than getAnswers() has entries, the extra
            // elements are only logged. The list therefore has min(sequence elements, answers)
            // entries.
            if (answerIdx >= question.getAnswers().size()) {
                L.log("sequence idx out of range: %d", answerIdx);
                continue;
            }
            String answerTxt = question.valuesAsStringArray().get(answerIdx);

            try {
                // Entries are numbered from 1, with the number in bold and coloured; answer index
                // 0 "Yes" shows as "1  Yes".
                charSequenceArrayList.add(Html.fromHtml("<b><font color='#fc7351'>" + (answerIdx + 1) + "</font></b>  <b>" + answerTxt + "</b>"));
                answerIdx++;
            } catch (NumberFormatException e) {
                L.log("cannot parse sequence idx: %s", s);
            }
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelListener.onNothingSelected();
                mQuestionAdapter.notifyItemChanged(layoutPos);
            }
        });
        //set title, set onclicklistener for buttons, onrespond pass sequence position
        builder.setTitle("Select starting point answer for auto increment\n");
        // No item listener is set; the choice is read from the list view when OK is pressed.
        builder.setSingleChoiceItems(charSequenceArrayList.toArray(new Spanned[]{}), selected, null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog alert = (AlertDialog) dialogInterface;
                int pos = alert.getListView().getCheckedItemPosition();

                L.log("sequence: %s", question.getSequence());
                L.log("sel: %d", pos);
                int[] intArr = question.getSequenceInt();
                // If nothing is checked (-1) or the position lies beyond the sequence ints,
                // nothing is stored and the flag stays unset.
                if (pos >= intArr.length || pos < 0) return;
                int seqValue = intArr[pos];
                question.setAutoIncrement(true);

                // The list position becomes the stored answer index, while seqValue is the value
                // sent to the screen.
                onTextItemSelected(vh, layoutPos, seqValue, pos, question);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @SuppressWarnings("unchecked")
    private void onTextItemSelected(ViewHolder viewHolder, final int position, int value, int seqPos, Question questionOption) {
        String label;
        // An out-of-range position still reaches the screen, with an empty label and no stored
        // answer.
        if (seqPos < 0 || seqPos >= questionOption.valuesAsStringArray().size()) {
            label = "";
        } else {
            label = questionOption.valuesAsStringArray().get(seqPos);
            Question.OptionAnswer answer = questionOption.new OptionAnswer(seqPos);
            answer.setSelectedSequenceIndex(seqPos);
            questionOption.setAnswer(answer);
            // set answer for old question
            viewHolder.setAnswer(questionOption);
            // collapse old question
            viewHolder.mCollapsed = true;
            questionOption.setCollapsed(true);

            mQuestionAdapter.notifyItemChanged(position);

            mQuestionAdapter.selectNext();
        }
        mQuestionAdapter.mMeasurementQuestionScreen.onItemSelected(value, label);

    }


}
