/*
 * Binds a custom (free-text) question card that shows either one answer field or the From, To and
 * Repeat fields of auto-increment mode. Pressing Done on the answer field or the Repeat field
 * validates the input. It then stores a CustomAnswer, marked answered, on the bound question and
 * reports it through the adapter's onCustomQuestionAnswered. Checkbox changes write straight back
 * to the question, so showIncrementUi sets checkbox states from code with the listeners detached.
 * State is shared with the adapter through mTextViewWithLastFocus and mActiveQuestionPosition: the
 * scan button sets the position, and the next bind consumes it to focus a field and, in text mode,
 * fill in mScannedText.
 */
package org.cyvotix.android.cyvotix.screens.adapters.question.holders;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Question;
import org.cyvotix.android.cyvotix.screens.adapters.QuestionAdapter;

public class CustomViewHolder extends ViewHolder {
    private final FrameLayout mLayoutAnswers;
    private final LinearLayout mLayoutIncrement;
    private final CheckBox mCheckBoxRemember;
    private final LinearLayout mLayoutText;
    private final EditText mEditTextCustomAnswer;
    //increment
    private final CheckBox mCheckBoxAutoIncrement;
    private final EditText mEditTextFrom;
    private final EditText mEditTextTo;
    private final EditText mEditTextRepeat;
    private final Button mBtScanCode;
    /**
     * Keeps the adapter's mTextViewWithLastFocus pointing at the field that has focus, and clears
     * it when a field loses focus. The tag is true only on the answer and Repeat fields, which are
     * the two that also carry the Done handler, and false on From and To.
     */
    private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (v == mEditTextCustomAnswer || v == mEditTextRepeat) {
                    v.setTag(true);
                } else {
                    v.setTag(false);
                }
                mQuestionAdapter.mTextViewWithLastFocus = (TextView) v;
            } else {
                mQuestionAdapter.mTextViewWithLastFocus = null;
            }
        }
    };
    /**
     * Both checkboxes share this listener, and any button other than the auto-increment box is
     * treated as Remember. When auto-increment is toggled, the UI switches first, then the flag is
     * stored, then focus moves to From (on) or to the answer field (off). With no bound question,
     * the change is ignored.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Question question = getQuestion();

            if (question == null) return;

            if (buttonView == mCheckBoxAutoIncrement) {
                showIncrementUi(isChecked, question);
                question.setAutoIncrement(isChecked);
                focus(isChecked ? mEditTextFrom : mEditTextCustomAnswer);

            } else {
                question.setRemember(isChecked);
            }
        }
    };
    /**
     * Returns true, consuming the action, when input is missing or invalid or the question is not
     * CUSTOM. Returns false after an answer is stored or for any action other than Done.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Question question = getQuestion();

                if (question == null) return true;

                if (question.getType() != Question.Type.CUSTOM) return true;

                if (question.isAutoIncrement()) {
                    // Checks the fields in the order From, To, Repeat, and focuses the first blank
                    // one before stopping. For example, From "1" with To blank puts the cursor in
                    // To and stores nothing.
                    TextView[] tv = {mEditTextFrom, mEditTextTo, mEditTextRepeat};
                    for (int i = 0; i < 3; i++) {
                        if (tv[i].getText().toString().trim().isEmpty()) {
                            focus(tv[i]);
                            return true;
                        }
                    }

                    // All three values are parsed before any setter runs, so text such as "1.5",
                    // or a number beyond int range, throws here and leaves the increment info and
                    // the answer unchanged.
                    try {
                        int from = Integer.valueOf(mEditTextFrom.getText().toString());
                        int to = Integer.valueOf(mEditTextTo.getText().toString());
                        int repeat = Integer.valueOf(mEditTextRepeat.getText().toString());

                        question.getIncrementInfo().setFrom(from);
                        question.getIncrementInfo().setTo(to);
                        question.getIncrementInfo().setRepeat(repeat);
                        // Run is reset to 0 and the stored answer is the start value. For example,
                        // from=5, to=10, repeat=2 gives the answer "5".
                        question.getIncrementInfo().setRun(0);

                        question.setAnswer(question.new CustomAnswer(from + ""));
                        question.getAnswer().setAnswered(true);
                        mQuestionAdapter.onCustomQuestionAnswered(CustomViewHolder.this, question);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return true;
                    }

                } else {
                    // Blank or whitespace-only text is ignored. Non-blank text is stored as typed,
                    // without trimming.
                    String value = mEditTextCustomAnswer.getText().toString();
                    if (value.trim().isEmpty()) return true;
                    question.setAnswer(question.new CustomAnswer(value));
                    question.getAnswer().setAnswered(true);
                    mQuestionAdapter.onCustomQuestionAnswered(CustomViewHolder.this, question);
                }
            }

            return false;
        }
    };

    /**
     * From, To and Repeat are taken by position as the first three children of the increment
     * layout, so that layout must keep them first, in this order, as EditTexts, or the casts fail.
     */
    public CustomViewHolder(CardView cardView, QuestionAdapter questionAdapter, App app) {
        super(cardView, questionAdapter, app);

        mLayoutAnswers = cardView.findViewById(R.id.layout_answers);
        mLayoutIncrement = cardView.findViewById(R.id.layout_auto_increment);
        mLayoutText = cardView.findViewById(R.id.layout_text);

        mCheckBoxRemember = cardView.findViewById(R.id.checkbox_remember);
        mCheckBoxAutoIncrement = cardView.findViewById(R.id.chk_auto_increment);

        mEditTextCustomAnswer = cardView.findViewById(R.id.edit_text_custom_answer);
        mEditTextFrom = (EditText) mLayoutIncrement.getChildAt(0);
        mEditTextTo = (EditText) mLayoutIncrement.getChildAt(1);
        mEditTextRepeat = (EditText) mLayoutIncrement.getChildAt(2);

        mEditTextCustomAnswer.setOnFocusChangeListener(mOnFocusChangeListener);
        mEditTextFrom.setOnFocusChangeListener(mOnFocusChangeListener);
        mEditTextTo.setOnFocusChangeListener(mOnFocusChangeListener);
        mEditTextRepeat.setOnFocusChangeListener(mOnFocusChangeListener);

        mBtScanCode = cardView.findViewById(R.id.bt_scan_code);
        // Stores this holder's position as the adapter's active position before starting the scan.
        // When this position is next bound in text mode, the adapter's scanned text is put into
        // the answer field.
        mBtScanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Question question = getQuestion();

                if (question == null) return;

                mQuestionAdapter.mActiveQuestionPosition = getLayoutPosition();
                mQuestionAdapter.mMeasurementQuestionScreen.scanBarcode();
                L.log("%s: scanning for question", question.getLabel());
            }
        });

        mCheckBoxAutoIncrement.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mCheckBoxRemember.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mEditTextCustomAnswer.setOnEditorActionListener(mOnEditorActionListener);
        mEditTextRepeat.setOnEditorActionListener(mOnEditorActionListener);
    }

    @Override
    public void bindQuestion(Question question, int position) {
        // The increment layout, checkbox states and field texts are restored from the question
        // before the base bind runs.
        showIncrementUi(question.isAutoIncrement(), question);
        super.bindQuestion(question, position);
    }


    /**
     * isChecked chooses which layout is visible, and the question supplies the values shown.
     * Remember is disabled while auto-increment is on.
     */
    private void showIncrementUi(boolean isChecked, Question question) {

        // Set from code with the listener detached, so the question bound before is not changed.
        mCheckBoxRemember.setOnCheckedChangeListener(null);
        mCheckBoxRemember.setChecked(question.isRemember());
        mCheckBoxRemember.setOnCheckedChangeListener(mOnCheckedChangeListener);

        if (isChecked) {
            mCheckBoxRemember.setEnabled(false);

            mCheckBoxAutoIncrement.setOnCheckedChangeListener(null);
            mCheckBoxAutoIncrement.setChecked(true);
            mCheckBoxAutoIncrement.setOnCheckedChangeListener(mOnCheckedChangeListener);

            mLayoutIncrement.setVisibility(View.VISIBLE);
            mLayoutText.setVisibility(View.GONE);


            // A missing IncrementInfo is created with -1 for every value. Any negative value shows
            // as an empty field, so from=-1 shows blank and from=3 shows "3".
            if (question.getIncrementInfo() == null) {
                question.setIncrementInfo(new Question.IncrementInfo(-1, -1, -1));
            }

            Question.IncrementInfo incrementInfo = question.getIncrementInfo();

            if (incrementInfo.getFrom() < 0)
                mEditTextFrom.setText("");
            else
                mEditTextFrom.setText(incrementInfo.getFrom() + "");

            if (incrementInfo.getTo() < 0)
                mEditTextTo.setText("");
            else
                mEditTextTo.setText(incrementInfo.getTo() + "");

            if (incrementInfo.getRepeat() < 0)
                mEditTextRepeat.setText("");
            else
                mEditTextRepeat.setText(incrementInfo.getRepeat() + "");

            // Focusing on the active position is one-shot. Resetting the position to -1 stops
            // later rebinds from stealing focus again.
            if (mQuestionAdapter.mActiveQuestionPosition == getLayoutPosition()) {
                L.log("focusing edit text from, pos: %d", getLayoutPosition());
                focus(mEditTextFrom);
                mQuestionAdapter.mActiveQuestionPosition = -1;
            }

        } else {

            mCheckBoxRemember.setEnabled(true);
            mCheckBoxAutoIncrement.setOnCheckedChangeListener(null);
            mCheckBoxAutoIncrement.setChecked(false);
            mCheckBoxAutoIncrement.setOnCheckedChangeListener(mOnCheckedChangeListener);

            mLayoutIncrement.setVisibility(View.GONE);
            mLayoutText.setVisibility(View.VISIBLE);

            // On the active position, the scanned text takes precedence over any stored answer.
            // Otherwise the field shows the answer's readable text, or is cleared so a recycled
            // holder does not keep the previous question's text.
            if (mQuestionAdapter.mActiveQuestionPosition == getLayoutPosition()) {
                mQuestionAdapter.mActiveQuestionPosition = -1;
                mEditTextCustomAnswer.setText(mQuestionAdapter.mScannedText);
                L.log("focusing edit text custom answer, pos: %d", getLayoutPosition());
                focus(mEditTextCustomAnswer);

            } else {
                if (question.getAnswer() != null) {
                    mEditTextCustomAnswer.setText(question.getAnswer().getHumanReadable());
                } else {
                    mEditTextCustomAnswer.setText("");
                }
            }
        }
    }
}
