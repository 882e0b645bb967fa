/*
 * Extends RecyclerView with a three-state load flag and a listener, and checks on every scroll
 * callback whether the last adapter position is on screen. The public loadState field is the only
 * guard against asking twice. The view only ever sets LOADING itself; moving back to IDLE or END
 * is left to the owner.
 */
package com.syvevan.talkie.widget.pageview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView for paged lists. When its last item becomes visible while loadState is IDLE, it
 * sets LOADING and tells the listener; the caller sets IDLE again after a page with a next page,
 * or END after the last one. It starts LOADING: no page is asked for before the owner's first load
 * has answered. Needs a LinearLayoutManager.
 */
public class PageRecyclerView extends RecyclerView {

    public enum LoadState {
        IDLE, LOADING, END
    }

    /**
     * Public so the owner can assign it directly; nothing in this class sets IDLE or END.
     */
    public LoadState loadState = LoadState.LOADING;

    private OnLastItemVisibleListener listener;

    public PageRecyclerView(Context context) {
        super(context);
    }

    public PageRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        this.listener = listener;
    }

    /**
     * Also called after a layout that changes the visible items, so a first page too short to
     * scroll still asks for the next one.
     */
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // A missing listener, adapter or linear layout manager, or any state other than IDLE,
        // skips the check. During LOADING, for example, repeated scroll events at the bottom don't
        // ask again.
        if (listener == null || loadState != LoadState.IDLE || getAdapter() == null
                || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int lastVisible = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        // NO_POSITION comes back when nothing is laid out. With 10 items, only position 9 being
        // visible triggers a load.
        if (lastVisible != NO_POSITION && lastVisible == getAdapter().getItemCount() - 1) {
            // State is set before the listener runs, so a scroll event raised by the listener's
            // own work already sees LOADING.
            loadState = LoadState.LOADING;
            listener.onLastItemVisible();
        }
    }
}
