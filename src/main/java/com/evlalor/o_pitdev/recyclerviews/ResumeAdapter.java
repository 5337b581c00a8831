/*
 * Shows one row per deviation_resume entry: the position index and that index times the hole's
 * step, the X/Y/Z deltas, the angle and the azimuth with the magnetic correction added. Every
 * field is black for a stable entry and red otherwise. The constructor fixes the unit choice and
 * reads the current blast from App. setResume later supplies the list and the hole together, and
 * each bind reads both. Until setResume runs the list is null and getItemCount is zero, so no row
 * binds before hole is set. Row taps reach the handler given to the constructor.
 */
package com.evlalor.o_pitdev.recyclerviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.deviation.deviation_resume;
import com.evlalor.o_pitdev.services.App;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ResumeAdapter extends RecyclerView.Adapter<ResumeAdapter.resumeAdapterViewHolder> {
    private ArrayList<deviation_resume> mResume;
    private final resumeAdapterOnClickHandler mClickHandler;
    boolean imperial, showLabels;
    SharedPreferences prefs;
    blast mBlast;
    hole hole;

    public ResumeAdapter(resumeAdapterOnClickHandler clickHandler, Context context, boolean units) {
        mClickHandler = clickHandler;
        imperial = units;
        // get preferences
        prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE);
        showLabels = prefs.getBoolean("show_labels", false);
        // The context must be MainActivity or the cast throws. The blast is fetched only once, so
        // if App's blast is replaced later, this adapter keeps the old one.
        mBlast = ((App) ((MainActivity) context).getApplication()).getBlast();
    }

    @NonNull
    @Override
    public resumeAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.rview_resume, parent, false);
        return new resumeAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull resumeAdapterViewHolder holder, int position) {
        double convert = 1;
        if (imperial){
            convert = 3.28083d;
        }

        // "0.0#" keeps one or two decimals: a delta of 1.5 shows "1.5" in metres, and 1.5 ×
        // 3.28083 = 4.921… shows "4.92" in feet.
        holder.mDeltaX.setText(new DecimalFormat("0.0#").format(mResume.get(position).delta_x * convert));
        holder.mDeltaY.setText(new DecimalFormat("0.0#").format(mResume.get(position).delta_y * convert));
        holder.mDeltaZ.setText(new DecimalFormat("0.0#").format(mResume.get(position).delta_z * convert));

        if (imperial){
            holder.mHolePos.setText(mResume.get(position).hole_pos + " - " + mResume.get(position).hole_pos * hole.step + " ft");
        }else {
            holder.mHolePos.setText(mResume.get(position).hole_pos + " - " + mResume.get(position).hole_pos * hole.step + " m");
        }

        // Every field is recoloured in both branches because a recycled holder keeps the colour of
        // its previous row.
        if (mResume.get(position).stable){
            holder.mDeltaX.setTextColor(Color.BLACK);
            holder.mDeltaY.setTextColor(Color.BLACK);
            holder.mDeltaZ.setTextColor(Color.BLACK);
            holder.mHolePos.setTextColor(Color.BLACK);
            holder.mHoleAngle.setTextColor(Color.BLACK);
            holder.mHoleAzimuth.setTextColor(Color.BLACK);
        }else {
            holder.mDeltaX.setTextColor(Color.RED);
            holder.mDeltaY.setTextColor(Color.RED);
            holder.mDeltaZ.setTextColor(Color.RED);
            holder.mHolePos.setTextColor(Color.RED);
            holder.mHoleAngle.setTextColor(Color.RED);
            holder.mHoleAzimuth.setTextColor(Color.RED);
        }
        // an angle of -1 means no valid angle
        if (mResume.get(position).angle == -1d){
            holder.mHoleAngle.setText("N/A");
            holder.mHoleAzimuth.setText("N/A");
        }else {
            //calc azimuth correction
            double azimuth = mResume.get(position).azimuth + mBlast.magnectic_correction;
            if (azimuth > 360d) azimuth -= 360d;
            if (azimuth < 0d) azimuth += 360d;
            // "0.#" drops a trailing zero: 12.0 shows "12" and 12.34 shows "12.3".
            holder.mHoleAngle.setText(new DecimalFormat("0.#").format(mResume.get(position).angle));
            holder.mHoleAzimuth.setText(new DecimalFormat("0.#").format(azimuth));
        }
    }

    @Override
    public int getItemCount() {
        // The list is null before the first setResume, and with zero rows onBindViewHolder never
        // reads the missing list or hole.
        if (mResume == null) return 0;
        return mResume.size();
    }

    /**
     * Looks up the six TextViews once per inflated row, so binding only sets text and colour. It
     * is an inner class so onClick can reach mResume and mClickHandler.
     */
    public class resumeAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView mHolePos, mHoleAzimuth, mHoleAngle, mDeltaX, mDeltaY, mDeltaZ;
        public resumeAdapterViewHolder(@NonNull View itemView) {
            super(itemView);
            mHolePos = itemView.findViewById(R.id.tv_resume_hole_pos);
            mHoleAzimuth = itemView.findViewById(R.id.tv_resume_azimuth);
            mHoleAngle = itemView.findViewById(R.id.tv_resume_angle);
            mDeltaX = itemView.findViewById(R.id.tv_resume_dX);
            mDeltaY = itemView.findViewById(R.id.tv_resume_dY);
            mDeltaZ = itemView.findViewById(R.id.tv_resume_dZ);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time so it matches the current data; a row being
            // removed has NO_POSITION and takes no tap.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            mClickHandler.onClick(mResume.get(adapterPosition), adapterPosition);
        }
    }

    public interface resumeAdapterOnClickHandler {
        void onClick(deviation_resume resumeHole, int clickedItemIndex);
    }

    /**
     * The list is kept by reference, so edits to it appear only after another notify call. h must
     * be non-null before rows bind, since each bind reads its step.
     */
    public void setResume(ArrayList<deviation_resume> resume, hole h){
        mResume = resume;
        hole = h;
        notifyDataSetChanged();
    }
}
