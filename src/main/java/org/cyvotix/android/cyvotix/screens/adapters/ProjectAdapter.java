/*
 * Lists projects in a RecyclerView and shows a spinner row for each null entry in the list.
 * getItemViewType picks the row type from whether the entry is null, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills in title, HTML description and thumbnail for
 * project rows. A tap on a project row hands the project at that position to the selection
 * listener. update replaces the list and redraws every row.
 */
package org.cyvotix.android.cyvotix.screens.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.screens.interfaces.ProjectSelectionListener;

/**
 * Adapter for projects; a null entry is shown as a loading item.
 */
public final class ProjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row type ids returned by getItemViewType; any other id makes onCreateViewHolder throw.
     */
    private final int ITEM_VIEW_TYPE_PROJECT = 0;
    private final int ITEM_VIEW_TYPE_LOADING = 1;
    private final ProjectSelectionListener mProjectSelectionListener;
    /**
     * May hold null entries, each of which renders as a loading row.
     */
    private ArrayList<Project> mProjects = new ArrayList<>();
    private final App mApplication;

    public ProjectAdapter(ProjectSelectionListener projectSelectionListener, App application) {
        mProjectSelectionListener = projectSelectionListener;
        mApplication = application;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_PROJECT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.project_item, parent, false);
            // The cast requires the root view of project_item to be a RelativeLayout.
            return new ProjectViewHolder((RelativeLayout) v, this);
        } else if (viewType == ITEM_VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
            return new LoadingViewHolder(v);
        } else {
            throw new IllegalStateException(String.format("%d: viewType is not implemented", viewType));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the list, so a null entry never reaches the project branch.
        if (getItemViewType(position) == ITEM_VIEW_TYPE_PROJECT) {
            final ProjectViewHolder projectViewHolder = (ProjectViewHolder) holder;
            final Project project = mProjects.get(position);
            projectViewHolder.mTvTitle.setText(project.getName());

            // A null description clears the text the recycled view showed before.
            if (project.getDescription() != null) {
                // The description is parsed as HTML, so tags in it are rendered rather than shown
                // as text.
                projectViewHolder.mTvDescription.setText(Html.fromHtml(project.getDescription()));
            } else {
                projectViewHolder.mTvDescription.setText("");
            }


            // With no project image the recycled ImageView drops the image of the project it
            // showed before.
            if (project.getProjectImage() != null) {
                final String url = project.getProjectImage().getThumb();
                // Loads the thumbnail through the app's Picasso instance for that URL into the
                // holder's image view.
                projectViewHolder.mParent.mApplication.getPicasso(url).into(projectViewHolder.mIvImage);
            } else {
                // Cancelling first stops a pending load for the previous project from filling the
                // view after it was cleared.
                Picasso.get().cancelRequest(projectViewHolder.mIvImage);
                projectViewHolder.mIvImage.setImageDrawable(null);
            }


        } else if (getItemViewType(position) == ITEM_VIEW_TYPE_LOADING) {
            ((LoadingViewHolder) holder).mProgressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return mProjects.size();
    }

    public static class ProjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTvTitle, mTvDescription;
        private ImageView mIvImage;
        private ProjectAdapter mParent;

        public ProjectViewHolder(RelativeLayout v, ProjectAdapter parent) {
            super(v);
            mTvTitle = v.findViewById(R.id.tv_project_title);
            mTvDescription = v.findViewById(R.id.tv_project_description);
            mIvImage = v.findViewById(R.id.iv_project);
            mParent = parent;
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads the project from the adapter's list at tap time, using the row's current
            // layout position.
            mParent.mProjectSelectionListener.onProjectSelected(mParent.mProjects.get(getLayoutPosition()));
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar mProgressBar;

        public LoadingViewHolder(View v) {
            super(v);
            mProgressBar = v.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Copies the given entries into the existing list, so later changes to the caller's list do
     * not show up here.
     */
    public void update(ArrayList<Project> projects) {
        mProjects.clear();
        mProjects.addAll(projects);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry becomes a loading row and any other entry a project row.
        return mProjects.get(position) == null ? ITEM_VIEW_TYPE_LOADING : ITEM_VIEW_TYPE_PROJECT;
    }
}
