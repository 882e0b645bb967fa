/*
 * Lists study plan items as expandable cards, where the selected item shows its child area with
 * web content. getItemCount reports two rows more than there are items. Positions 3 and 4 are
 * bound as blank, invisible placeholders, and every other position reads the item at that index.
 * Tapping the card body toggles that item, clears all others, tells the listener the new expanded
 * index and redraws every row. Tapping elsewhere on the row passes the item and its row position
 * straight to the listener.
 */
package com.syvevan.talkie.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvevan.talkie.R;
import com.syvevan.talkie.activity.StudyPlanResultActivity.StudyPlanItem;

import java.util.List;

public class StudyPlanResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held directly from the constructor. The selected flags on these items are the expand state
     * and are changed in place.
     */
    private List<StudyPlanItem> groups;
    private OnGroupClickListener listener;


    public interface OnGroupClickListener {
        void onGroupClick(StudyPlanItem item, int position);
    }

    public StudyPlanResultAdapter(List<StudyPlanItem> items) {
        groups = items;
    }

    /**
     * Returns the index of the last selected item, or -1 if none is selected. After a card click
     * this is the newly opened item's index, or -1 if the click collapsed it.
     */
    private int getExpandingPosition() {
        int resultPosition = -1;
        for (int i = 0; i < groups.size(); i++) {
            StudyPlanItem item = groups.get(i);
            if (item.selected) {
                resultPosition = i;
            }
        }
        Log.e("StudyPlanRvAdapter", "getExpendingPosition result = " + resultPosition);
        return resultPosition;
    }

    @Override
    public int getItemCount() {
        // Two rows beyond the items: with three items the count is five, so positions 3 and 4 are
        // the placeholders that onBindViewHolder fills with null.
        return groups.size() + 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row, placeholder or not, uses the same group layout.
        return new GroupViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // These two positions get a null item, which bind turns into an invisible row with no
        // click handler.
        if (position == 3 || position == 4) {
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            groupHolder.bind(null, position);
        } else {
            StudyPlanItem item = groups.get(holder.getAdapterPosition());
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            groupHolder.bind(item, position);
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {
        View rel_item;
        TextView titleView, costView;
        WebView webView;
        ImageView selectedIcon, moreIcon;
        LinearLayout childLayout;

        GroupViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_study_plan_result_group, parent, false));
            rel_item = itemView.findViewById(R.id.rel_item);
            titleView = (TextView) itemView.findViewById(R.id.text_study_plan_result_title);
            selectedIcon = (ImageView) itemView.findViewById(R.id.image_selected);
            moreIcon = (ImageView) itemView.findViewById(R.id.image_more_or_less);
            costView = (TextView) itemView.findViewById(R.id.text_study_plan_period_cost);
            childLayout = (LinearLayout) itemView.findViewById(R.id.linear_study_plan_result_child);
            webView = (WebView) itemView.findViewById(R.id.wv_study_plan_result);
            // Returning true consumes every touch, so the WebView neither scrolls nor reacts to
            // taps.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        void bind(final StudyPlanItem item, final int position) {
            // Recycled holders are reset here, so a placeholder row does not keep the click
            // handler or cost line of an item bound before.
            if (item == null) {
                itemView.setVisibility(View.INVISIBLE);
                itemView.setOnClickListener(null);
                costView.setVisibility(View.GONE);
                childLayout.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                costView.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onGroupClick(item, position);
                        }
                    }
                });


                if (item.selected) {
                    childLayout.setVisibility(View.VISIBLE);
                    selectedIcon.setSelected(true);
                    moreIcon.setSelected(true);
                } else {
                    childLayout.setVisibility(View.GONE);
                    selectedIcon.setSelected(false);
                    moreIcon.setSelected(false);
                }

                costView.setText(item.subtitle);

                // The title depends only on the row position: 1 is the short-term plan, 2 the
                // long-term plan, and any other position, 0 included, the recommended plan.
                if (position == 1) {
                    titleView.setText("短期学习计划");
                } else if (position == 2) {
                    titleView.setText("长期学习计划");
                } else {
                    titleView.setText("推荐学习计划");
                }
                //如果选中，展开
                if (item.selected) {
                    childLayout.setVisibility(View.VISIBLE);
                } else {//否则不展开
                    childLayout.setVisibility(View.GONE);
                }

                // The item's title field is used as the URL the WebView loads, while subtitle
                // supplies the cost text.
                webView.loadUrl(item.title);

                rel_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the old flag before clearing every item. Tapping the open item
                        // collapses it, and tapping another opens that one alone.
                        boolean preValue = item.selected;
                        for (StudyPlanItem entity : groups) {
                            entity.selected = false;
                        }
                        boolean selected = !preValue;
                        //数据源选择信息更新
                        item.selected = selected;
                        if (listener != null) {
                            // The listener receives the expanded index, which is -1 after a
                            // collapse, rather than this row's position.
                            listener.onGroupClick(item, getExpandingPosition());
                        }
                        // A full redraw, because one click can change two rows: the old selection
                        // and the new one.
                        notifyDataSetChanged();
                    }
                });
            }

        }
    }

    /**
     * Click handlers read this field when tapped, so rows bound before the call also use the new
     * listener.
     */
    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }
}
