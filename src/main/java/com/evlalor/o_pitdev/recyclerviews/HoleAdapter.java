/*
 * Lists blast holes with a number or label, a survey check mark, the length in metres or feet, and
 * the angle and azimuth. Labels and units are read once from the "vault" preferences in the
 * constructor. The type filter is reloaded on each setHoleList call, and that call must come
 * before any binding. Holes whose type is not in the filter still count as items but are bound as
 * hidden rows of zero size. A row tap passes the hole and its position to the click handler.
 */
package com.evlalor.o_pitdev.recyclerviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.hole;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HoleAdapter extends RecyclerView.Adapter<HoleAdapter.holeAdapterViewHolder> {

    private ArrayList<hole> mHoleList;

    private final holeAdapterOnClickHandler mClickHandler;
    boolean showLabels;
    boolean imperial;
    SharedPreferences prefs;
    Gson gson;
    float rowHeight;
    ArrayList<String> filter_settings;
    public HoleAdapter(holeAdapterOnClickHandler mClickHandler, Context mContext) {
        this.mClickHandler = mClickHandler;
        prefs = mContext.getSharedPreferences("vault", Context.MODE_PRIVATE);
        showLabels = prefs.getBoolean("show_labels", false);
        imperial = prefs.getBoolean("imperial", false);
        gson = new Gson();
        // This is a row height of 90 dp converted to pixels; for example, density 2.0 gives 180
        // px. Rows the filter shows are restored to this height.
        rowHeight = mContext.getResources().getDisplayMetrics().density*90;
    }

    public class holeAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView mHoleNu;
        final ImageView mCheck;
        final TextView mHoleLength;
        final TextView mHoleAnAz;

        public holeAdapterViewHolder(View view) {
            super(view);
            mHoleNu = view.findViewById(R.id.tv_hole_nu);
            mHoleAnAz = view.findViewById(R.id.tv_hole_angle_azimuth);
            mHoleLength = view.findViewById(R.id.tv_hole_length);
            mCheck = view.findViewById(R.id.iv_check);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            hole selectedHole = mHoleList.get(adapterPosition);
            mClickHandler.onClick(selectedHole, adapterPosition);
        }
    }

    @NonNull
    @Override
    public holeAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        view = inflater.inflate(R.layout.rview_holes, parent, false);
        return new holeAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull holeAdapterViewHolder holder, final int position) {
        // A row is shown only if its hole type exactly equals one of the filter strings, so an
        // empty filter hides every row.
        boolean match = false;
        for(String string: filter_settings){
            if(mHoleList.get(position).type.equals(string)){
                match = true;
            }
        }
        if(!match) {
            // Both visibility and size are set here and set back in the else branch, because a
            // holder can be reused for a shown or a hidden row.
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)rowHeight));
        }
        // The label replaces the number only when labels are turned on and the label is non-empty.
        if(!showLabels||mHoleList.get(position).label.equals("")) {
            holder.mHoleNu.setText(String.valueOf(mHoleList.get(position).nu));
        } else {
            holder.mHoleNu.setText(mHoleList.get(position).label);
        }
        // The check shows once survey holds more than one entry; zero or one entry leaves it
        // unchecked.
        if(mHoleList.get(position).survey.size()>1){
            holder.mCheck.setImageResource(R.drawable.check_checked);
        } else {
            holder.mCheck.setImageResource(R.drawable.check_unchecked);
        }
        if(!imperial) {
            holder.mHoleLength.setText(new DecimalFormat("0.#").format(mHoleList.get(position).length) + " m");
        }else {
            // Feet use 3.281 per metre. For example, 10 m gives 32.81, which the one-decimal
            // pattern shows as "32.8 ft".
            holder.mHoleLength.setText(new DecimalFormat("0.#").format(mHoleList.get(position).length*3.281) + " ft");
        }
        // The pattern 0.# keeps at most one decimal and drops a zero tenth, so 45.0 shows as 45
        // and 12.34 as 12.3.
        holder.mHoleAnAz.setText(new DecimalFormat("0.#").format(mHoleList.get(position).angle)+"\u00ba / "+new DecimalFormat("0.#").format(mHoleList.get(position).azimuth)+"\u00ba");
    }

    @Override
    public int getItemCount() {
        if (null == mHoleList) return 0;
        return mHoleList.size();
    }

    public void setHoleList(ArrayList<hole> holes) {
        // The stored value is a JSON string array. When the preference is missing, the default
        // lists three hole types.
        filter_settings = gson.fromJson(prefs.getString("hole_filter_properties", "[\"Production\", \"Buffer\", \"Contour\"]"), new TypeToken<ArrayList<String>>(){}.getType());
        mHoleList = holes;
        notifyDataSetChanged();
    }

    public interface holeAdapterOnClickHandler {
        void onClick(hole hole, int position);
    }
}
