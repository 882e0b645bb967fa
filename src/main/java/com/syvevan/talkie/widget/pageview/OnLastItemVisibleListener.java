/*
 * A single-method callback, so a lambda can implement it.
 */
package com.syvevan.talkie.widget.pageview;

/**
 * Told by PageRecyclerView that its last item came into view, so the next page can be loaded.
 */
public interface OnLastItemVisibleListener {
    void onLastItemVisible();
}
