/*
 * Drives the list of measurement questions, with one view holder class per question type and the
 * answer flow shared across rows through public adapter fields. selectNext expands the first
 * unanswered question and records it as active, or tells the screen that all questions are
 * answered. Answer callbacks from custom input, barcode scans, loaded photos and the next button
 * either rebind a row or end in selectNext. Between measurements, clearAnswers resets answers
 * except auto-increment and remembered ones, and incrementAnswers advances the auto-increment
 * ones.
 */
package org.cyvotix.android.cyvotix.screens.adapters;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Question;
import org.cyvotix.android.cyvotix.screens.MeasurementScreen;
import org.cyvotix.android.cyvotix.screens.adapters.question.holders.CustomViewHolder;
import org.cyvotix.android.cyvotix.screens.adapters.question.holders.EmptyViewHolder;
import org.cyvotix.android.cyvotix.screens.adapters.question.holders.ImageViewHolder;
import org.cyvotix.android.cyvotix.screens.adapters.question.holders.PhotoViewHolder;
import org.cyvotix.android.cyvotix.screens.adapters.question.holders.TextViewHolder;
import org.cyvotix.android.cyvotix.screens.adapters.question.holders.ViewHolder;
import org.cyvotix.android.cyvotix.screens.ui.QuestionInflater;

public class QuestionAdapter extends RecyclerView.Adapter<ViewHolder> {

    public final MeasurementScreen mMeasurementQuestionScreen;
    private final App mApp;

    /**
     * Index of the question selectNext expanded last, or -1 when none is active.
     */
    public int mActiveQuestionPosition = -1;
    /**
     * Index of the photo question waiting for an image; it must be set before onImageLoaded, which
     * ignores -1 and resets it to -1 after use.
     */
    public int mPhotoPosition = -1;

    /**
     * Last scanned barcode text, stored for the active row, which is then rebound.
     */
    public String mScannedText = "";

    public final ArrayList<Question> mQuestions = new ArrayList<>();
    // holds bitmaps only for question type photo:
    public final HashMap<Integer, Bitmap> mBitmaps = new HashMap<>();

    /**
     * Last focused text field; its tag must hold a Boolean, because onNextPressed casts it.
     */
    public TextView mTextViewWithLastFocus = null;

    public QuestionAdapter(MeasurementScreen measurementQuestionScreen, App app) {
        mMeasurementQuestionScreen = measurementQuestionScreen;
        mApp = app;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The view type is the question type id from getItemViewType, mapped back to the type
        // enum.
        final Question.Type type = Question.Type.fromInt(viewType);
        final CardView view = QuestionInflater.inflateItemForQuestion(type, parent);
        switch (type) {
            case TEXT:
                return new TextViewHolder(view, this, mApp);
            case IMAGE:
                return new ImageViewHolder(view, this, mApp);
            case CUSTOM:
                return new CustomViewHolder(view, this, mApp);
            case PHOTO:
                return new PhotoViewHolder(view, this, mApp);
            case UNKNOWN:
                return new EmptyViewHolder(view, this, mApp);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindQuestion(mQuestions.get(position), position);
    }

    public void updateQuestions(ArrayList<Question> questions) {
        mQuestions.clear();
        mQuestions.addAll(new ArrayList<>(questions));
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return mQuestions.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mQuestions.get(position).getType().getId();
    }

    /**
     * called from custom view and handle like ui input device
     */
    public void onCustomQuestionAnswered(ViewHolder viewHolder, Question question) {
        // Stores the answer, marks both the row and the question collapsed and closes the keyboard
        // before moving on to the next unanswered question.
        viewHolder.setAnswer(question);
        viewHolder.setUiCollapsed(true);
        question.setCollapsed(true);
        viewHolder.closeKeyboard();
        selectNext();
    }

    public void selectNext() {

        L.log("===1" + String.valueOf(mQuestions.size()));
        for (int i = 0; i < mQuestions.size(); i++) {
            final Question question = mQuestions.get(i);
            L.log("===" + question.getAnswer());
            // A question counts as unanswered when it has no answer or its readable text is blank,
            // e.g. an answer made only of spaces.
            if (question.getAnswer() == null || question.getAnswer().getHumanReadable().trim().isEmpty()) {
                question.setCollapsed(false);
                notifyItemChanged(i);
                mActiveQuestionPosition = i;
                L.log("active question position is: %d", mActiveQuestionPosition);
                return;
            }
        }
        // Reached when every question has a non-blank answer, which includes an empty list.
        mActiveQuestionPosition = -1;
        mMeasurementQuestionScreen.onAllQuestionsAnswered();
    }

    public void onBarCodeScanned(Barcode barcode) {
        // Scans are ignored while no question is active.
        if (mActiveQuestionPosition >= 0 && mActiveQuestionPosition < mQuestions.size()) {
            mScannedText = barcode.rawValue;
            notifyItemChanged(mActiveQuestionPosition);
        }
    }

    public void onImageLoaded(Bitmap bitmap, String path) {
        if (mPhotoPosition >= 0 && mPhotoPosition < mQuestions.size()) {
            final Question question = mQuestions.get(mPhotoPosition);
            // PhotoAnswer is an inner class, so it is created through the question instance.
            final Question.PhotoAnswer photoAnswer = question.new PhotoAnswer();
            photoAnswer.setImageFile(new File(path));
            question.setAnswer(photoAnswer);

            mBitmaps.put(mPhotoPosition, bitmap);

            notifyItemChanged(mPhotoPosition);
            // Reset before selectNext so that a later image is not applied to this question again.
            mPhotoPosition = -1;
            selectNext();
        }
    }

    public void flushBitmaps() {
        for (Map.Entry<Integer, Bitmap> entry : mBitmaps.entrySet()) {
            entry.getValue().isRecycled();
        }
        mBitmaps.clear();
    }

    public void onNextPressed() {
        if (mTextViewWithLastFocus != null) {
            // The tag is unboxed to a boolean: true sends the done action and false sends the next
            // action.
            final boolean isNextInputConfig = (boolean) mTextViewWithLastFocus.getTag();
            mTextViewWithLastFocus.onEditorAction(isNextInputConfig ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        } else {
            selectNext();
        }
    }

    public void clearAnswers() {
        for (int i = 0; i < mQuestions.size(); i++) {
            final Question question = mQuestions.get(i);
            // Auto-increment and remembered answers survive the reset, so they carry into the next
            // measurement.
            if (question.isAutoIncrement() || question.isRemember()) {
                continue;
            }
            question.setAnswer(null);
            mScannedText = "";

            if (question.getType() == Question.Type.PHOTO) {
                Bitmap bmp = mBitmaps.get(i);
                if (bmp != null) {
                    bmp.isRecycled();
                    // The int index is boxed, so this calls HashMap.remove with an Integer key.
                    mBitmaps.remove(i);
                }
            }
            notifyItemChanged(i);
        }
    }

    /**
     * Custom questions count runs before their number rises, while text and image questions step
     * to the next option in their sequence.
     */
    public void incrementAnswers() {
        for (int i = 0; i < mQuestions.size(); i++) {
            final Question question = mQuestions.get(i);
            if (!question.isAutoIncrement()) {
                L.log("question is not autoincrement: %s",  question.getLabel());
                continue;
            }

            if (question.getType() == Question.Type.CUSTOM) {
                final Question.IncrementInfo info = question.getIncrementInfo();
                if (info != null) {
                    // The number rises once every repeat calls: with repeat 3 the run goes 0, 1,
                    // 2, then resets to 0 and the answer goes from 5 to 6.
                    if (info.getRun() >= (question.getIncrementInfo().getRepeat() - 1)) {
                        question.getIncrementInfo().setRun(0);
                        // The current answer must parse as an integer, or Integer.valueOf throws.
                        int ans = Integer.valueOf(question.getAnswer().getHumanReadable()) + 1;
                        question.setAnswer(question.new CustomAnswer(ans + ""));

                        notifyItemChanged(i);
                    } else {
                        info.setRun(info.getRun() + 1);
                    }
                }
            }

            else if (question.getType() == Question.Type.TEXT || question.getType() == Question.Type.IMAGE) {
                final Question.OptionAnswer answer = (Question.OptionAnswer) question.getAnswer();
                if (answer == null) {
                    L.log("answer for question is null: %s", question.getLabel());
                    continue;
                }
                // Steps past the end wrap to the first option, e.g. index 2 of 3 options gives 0,
                // and a negative result is clamped to 0.
                int nextIndex = answer.getSelectedSequenceIndex() + 1;

                final ArrayList<String> sequence = question.valuesAsStringArray();
                if (sequence.size() == 0) {
                    L.log("sequence size is 0 for question: %s", question.getLabel());
                    continue;
                }
                if (nextIndex >= sequence.size()) {
                    nextIndex = 0;
                }
                nextIndex = nextIndex < 0 ? 0 : nextIndex;
                L.log("setting new answer index: %d", nextIndex);
                L.log("setting new answer pos: %d", nextIndex);

                final Question.OptionAnswer newAnswer = question.new OptionAnswer(nextIndex);

                newAnswer.setSelectedSequenceIndex(nextIndex);
                question.setAnswer(newAnswer);
                notifyItemChanged(i);
            }
        }
    }
}
