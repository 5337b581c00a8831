/*
 * Each project row shows only the project's Name, drawn in black on white at every bind.
 * setProjectList supplies the list and refreshes. A row tap passes the project at the holder's
 * position to the click handler. Taps that arrive without a valid position are ignored.
 */
package com.evlalor.o_pitdev.recyclerviews;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.project;

import java.util.ArrayList;

/**
 * Lists projects by name; one row per project.
 */
public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.projectAdapterViewHolder> {
    private static final String TAG = "ProjectAdapter";
    private ArrayList<project> mProjectList;

    private int selectedPosition;
    private final projectAdapterOnClickHandler mClickHandler;
    private Context mContext;

    public ProjectAdapter(projectAdapterOnClickHandler mClickHandler, Context mContext) {
        this.mClickHandler = mClickHandler;
        this.mContext = mContext;
    }

    /**
     * The holder looks up the blast row's view ids (tv_blast_name, tv_blast_location, rv_bg). The
     * project layout must therefore define tv_blast_name and rv_bg, because binding uses both.
     */
    public class projectAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView mProjectName;
        public final TextView mLocationName;
        public final ConstraintLayout cl;
        public projectAdapterViewHolder(View view) {
            super(view);
            mProjectName = view.findViewById(R.id.tv_blast_name);
            mLocationName = view.findViewById(R.id.tv_blast_location);
            cl = view.findViewById(R.id.rv_bg);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            // NO_POSITION (-1) occurs while an item is being removed or a layout is pending;
            // without this return, get(-1) would throw.
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            project selectedProject = mProjectList.get(adapterPosition);
            mClickHandler.onClick(selectedProject);
        }
    }

    @NonNull
    @Override
    public projectAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        view = inflater.inflate(R.layout.rview_projects, parent, false);
        return new projectAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull projectAdapterViewHolder holder, final int position) {
        // Colours are set on every bind, so a reused holder always comes back white with black
        // text.
        holder.cl.setBackgroundColor(Color.parseColor("#ffffff"));
        holder.mProjectName.setTextColor(Color.parseColor("#000000"));
        holder.mProjectName.setText(mProjectList.get(position).Name);
    }

    @Override
    public int getItemCount() {
        // mProjectList is null until setProjectList runs, and in that state the list reports zero
        // rows.
        if (null == mProjectList) return 0;
        return mProjectList.size();
    }

    public void setProjectList(ArrayList<project> projects) {
        // Keeps the given list object rather than a copy. Edits to that list appear only after
        // another refresh.
        mProjectList = projects;
        notifyDataSetChanged();
    }

    public interface projectAdapterOnClickHandler {
        void onClick(project selectedProject);
    }
}
