/*
 * Callback through which a screen hands a search query string onward.
 */
package org.cyvotix.android.cyvotix.screens.interfaces;

public interface SearchListener {

    void onSearch(String query);
}
