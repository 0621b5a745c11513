/*
 * Binds a photo question, showing the bitmap the adapter keeps in mBitmaps for this position, or
 * the take-photo button when there is none. Take photo records the position in the adapter's
 * mPhotoPosition and asks the screen to take a picture. Clear removes a PHOTO answer and the
 * stored bitmap, then rebinds the item. The Remember checkbox writes its state back to the bound
 * question.
 */
package org.cyvotix.android.cyvotix.screens.adapters.question.holders;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.model.Question;
import org.cyvotix.android.cyvotix.screens.adapters.QuestionAdapter;

public class PhotoViewHolder extends ViewHolder {

    QuestionAdapter mQuestionAdapter;
    private final CheckBox mCheckBoxRemember;
    private final Button mBtTakePhoto;
    private final Button mBtClearPhoto;
    private final ImageView mImageView;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == mBtTakePhoto) {


            } else if (v == mBtClearPhoto) {

            }
        }
    };
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Question question = getQuestion();

            if (question == null) return;

            question.setRemember(isChecked);
        }
    };

    public PhotoViewHolder(CardView cardView, QuestionAdapter questionAdapter, App app) {
        super(cardView, questionAdapter, app);

        mQuestionAdapter = questionAdapter;

        mCheckBoxRemember = cardView.findViewById(R.id.checkbox_remember);
        mBtTakePhoto = cardView.findViewById(R.id.bt_take_photo);
        mBtClearPhoto = cardView.findViewById(R.id.bt_clear_photo);
        mImageView = cardView.findViewById(R.id.iv_photo);

        mBtTakePhoto.setOnClickListener(mOnClickListener);
        mBtClearPhoto.setOnClickListener(mOnClickListener);
        mCheckBoxRemember.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    @Override
    public void bindQuestion(final Question question, final int position) {

        mCheckBoxRemember.setChecked(question.isRemember());

        Bitmap bm = mQuestionAdapter.mBitmaps.get(position);
        // A recycled bitmap is treated the same as a missing one, so the card shows the take
        // button and an empty image.
        if (bm == null || bm.isRecycled()) {
            mBtClearPhoto.setVisibility(View.GONE);
            mBtTakePhoto.setVisibility(View.VISIBLE);
            mImageView.setImageBitmap(null);
        } else {
            mImageView.setImageBitmap(bm);
            mBtClearPhoto.setVisibility(View.VISIBLE);
            mBtTakePhoto.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);
        }

        // Both click listeners are replaced on every bind, so they use this bind's question and
        // position. This also replaces the listeners set in the constructor.
        mBtTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuestionAdapter.mPhotoPosition = getLayoutPosition();
                mQuestionAdapter.mMeasurementQuestionScreen.takePicture();
            }
        });

        mBtClearPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is cleared first. The bitmap is then dropped and the item rebound
                // only if a bitmap exists for the current layout position, and the rebind shows
                // the take button.
                clearQuestionPhoto(position, question);

                Bitmap bitmap = mQuestionAdapter.mBitmaps.get(getLayoutPosition());
                if (bitmap != null) {
                    mQuestionAdapter.mBitmaps.remove(Integer.valueOf(position));
                    mQuestionAdapter.notifyItemChanged(position);
                }
            }
        });

        super.bindQuestion(question, position);
    }

    /**
     * Only PHOTO answers are cleared; questions of any other type keep their answer.
     */
    private void clearQuestionPhoto(int position, Question question) {
        if (question.getType() == Question.Type.PHOTO) {
            question.setAnswer(null);
        }
    }
}
