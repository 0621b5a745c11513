/*
 * Base holder for question cards. It finds the shared title, subtitle, done icon, header and
 * container views and keeps mCollapsed in step with the Question's collapsed flag. A header tap
 * toggles mCollapsed, writes it to the question at the holder's layout position and asks the
 * adapter to rebind that row; bindQuestion then applies the question's flag to the UI.
 * TextViewHolder calls bindQuestion last, after filling its own views.
 */
package org.cyvotix.android.cyvotix.screens.adapters.question.holders;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Question;
import org.cyvotix.android.cyvotix.screens.adapters.QuestionAdapter;

/**
 * This viewholder is extended by various views
 */

public abstract class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    CardView mCardView;
    TextView mTvTitle;
    TextView mTvSubTitle;
    ImageView mImageViewCheck;
    LinearLayout mLayoutHeader;
    LinearLayout mLayoutContainer;
    /**
     * Mirrors the bound question's collapsed state and starts out collapsed.
     */
    public boolean mCollapsed = true;
    QuestionAdapter mQuestionAdapter;
    App mApp;

    public ViewHolder(CardView v, QuestionAdapter questionAdapter, App app) {
        super(v);
        mCardView = v;
        mQuestionAdapter = questionAdapter;


        mTvTitle = mCardView.findViewById(R.id.tv_title);
        mTvSubTitle = mCardView.findViewById(R.id.tv_sub);
        mImageViewCheck = mCardView.findViewById(R.id.iv_done);
        mLayoutHeader = mCardView.findViewById(R.id.layout_header);
        mLayoutContainer = mCardView.findViewById(R.id.layout_container);


        mLayoutHeader.setOnClickListener(this);

        // hide the done icon by default
        mImageViewCheck.setVisibility(View.INVISIBLE);
        mApp = app;
    }

    /**
     * The adapter rebind is what makes bindQuestion apply the new state through setUiCollapsed.
     */
    @Override
    public void onClick(View view) {
        mCollapsed = !mCollapsed;
        updateQuestionCollapsed();
        mQuestionAdapter.notifyItemChanged(getLayoutPosition());
    }

    /**
     * Returns null when the layout position is -1 or at or past the end of the adapter's list, for
     * example while the row is not laid out.
     */
    public Question getQuestion() {
        if (mQuestionAdapter.mQuestions.size() <= getLayoutPosition() || getLayoutPosition() < 0) {
            return null;
        }
        return mQuestionAdapter.mQuestions.get(getLayoutPosition());
    }

    /**
     * Collapse state comes only from the question here; setUiCollapsed overwrites mCollapsed with
     * it.
     */
    public void bindQuestion(Question q, int position) {
        mTvTitle.setText(q.getLabel());
        mLayoutHeader.setTag(q);
        setAnswer(q);
        L.log(q.getType().name());
        setUiCollapsed(q.isCollapsed());
        L.log("%s, %s: question collapsed, ui collapsed", q.isCollapsed(), mCollapsed);
    }

    /**
     * Set the header answer
     */
    public void setAnswer(Question question) {
        if (question == null) return;
        if (question.getAnswer() != null) {
            mTvSubTitle.setText(question.getAnswer().getHumanReadable());
            mImageViewCheck.setVisibility(View.VISIBLE);
        } else {
            mTvSubTitle.setText("Press here to answer questions");
            mImageViewCheck.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Only the container's last child is collapsed, and only when there are at least three
     * children. With 3 children, index 2 gets height 0 and becomes invisible; with two or fewer,
     * only mCollapsed changes.
     */
    public void setUiCollapsed(boolean collapsed) {
        int position = mLayoutContainer.getChildCount() - 1;
        if (position > 1) {
            View v = mLayoutContainer.getChildAt(position);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            params.height = collapsed ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(params);
            mLayoutContainer.getChildAt(position).setVisibility(collapsed ? View.INVISIBLE : View.VISIBLE);
        }
        mCollapsed = collapsed;
    }

    private void updateQuestionCollapsed() {
        L.log("updateQuestionCollapsed");
        if (getQuestion() == null) return;
        getQuestion().setCollapsed(mCollapsed);
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) mApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(itemView.getWindowToken(), 0);
    }

    protected void focus(final View v) {
        // Sends a synthetic ACTION_DOWN at (0,0) now and an ACTION_UP 10 ms later, posted on the
        // view, so the view reacts as if tapped.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 10);
    }

}
