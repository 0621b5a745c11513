package org.cyvotix.android.cyvotix.screens.interfaces;

import org.cyvotix.android.cyvotix.model.Protocol;

/**
 * Interface to mediate protocol selection
 */
public interface ProtocolSelectionListener {

    /**
     * Called with the protocol the user picked.
     */
    void onProtocolSelected(Protocol protocol);
}
