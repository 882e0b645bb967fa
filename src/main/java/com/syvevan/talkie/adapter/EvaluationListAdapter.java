/*
 * Shows evaluations written by teachers, each row with the teacher's avatar, name and home country
 * and the evaluation text. The context given to the constructor, not each parent's context,
 * inflates the rows and drives Picasso. setEvaluations replaces the list and addEvaluations
 * appends to it, and both redraw every row.
 */
package com.syvevan.talkie.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvevan.talkie.R;
import com.syvevan.talkie.model.Evaluation;

import java.util.ArrayList;
import java.util.List;

/**
 * Teachers' evaluations of a student, one per row: the teacher, where the teacher is from, and the
 * text.
 */
public class EvaluationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * Starts empty so the list can be drawn before setEvaluations is called.
     */
    private List<Evaluation> evaluations = new ArrayList<>();

    public EvaluationListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return evaluations.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EvaluationViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((EvaluationViewHolder) holder).bind(evaluations.get(holder.getAdapterPosition()));
    }

    /**
     * Stores the caller's list itself, so addEvaluations later appends into it.
     */
    public void setEvaluations(List<Evaluation> evaluations) {
        // A null list keeps the current evaluations but still refreshes the rows.
        if (evaluations != null) {
            this.evaluations = evaluations;
        }
        notifyDataSetChanged();
    }

    public void addEvaluations(List<Evaluation> evaluations) {
        if (evaluations != null) {
            this.evaluations.addAll(evaluations);
        }
        notifyDataSetChanged();
    }

    private class EvaluationViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView;
        TextView userNameView;
        TextView userFromView;
        TextView detailView;

        EvaluationViewHolder(ViewGroup parent) {
            // Passing parent with false gives the row the parent's layout params without attaching
            // it; RecyclerView attaches it itself.
            super(LayoutInflater.from(context).inflate(R.layout.item_evaluation, parent, false));
            avatarView = (ImageView) itemView.findViewById(R.id.ivAvatar);
            userNameView = (TextView) itemView.findViewById(R.id.tvUserName);
            userFromView = (TextView) itemView.findViewById(R.id.tvUserFrom);
            detailView = (TextView) itemView.findViewById(R.id.tvDetail);
        }

        void bind(Evaluation evaluation) {
            // fit() then centerCrop() fills the view and crops the overflow while keeping the
            // aspect ratio; the default avatar covers loading and errors.
            Picasso.with(context)
                    .load(evaluation.teacher.avatar).placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar).fit().centerCrop()
                    .into(avatarView);
            // Every evaluation is expected to have a teacher, since all three teacher fields are
            // read from it.
            userNameView.setText(evaluation.teacher.name);
            userFromView.setText(evaluation.teacher.home_country);
            detailView.setText(evaluation.detail);
        }
    }
}
