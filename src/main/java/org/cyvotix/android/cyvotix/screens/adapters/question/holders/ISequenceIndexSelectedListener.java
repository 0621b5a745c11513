/*
 * Callback for a sequence dialog that is cancelled without a choice.
 */
package org.cyvotix.android.cyvotix.screens.adapters.question.holders;

public interface ISequenceIndexSelectedListener {
    void onNothingSelected();
}
