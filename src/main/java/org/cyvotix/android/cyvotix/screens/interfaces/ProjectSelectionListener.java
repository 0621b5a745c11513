package org.cyvotix.android.cyvotix.screens.interfaces;

import org.cyvotix.android.cyvotix.model.Project;

/**
 * Interface to mediate project selection
 */
public interface ProjectSelectionListener {

    /**
     * Called with the project the user picked.
     */
    void onProjectSelected(Project project);
}
