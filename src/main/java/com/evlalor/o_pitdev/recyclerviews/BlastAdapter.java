/*
 * Shows blasts as swipeable rows whose hidden buttons are picked by the online and local flags
 * given at construction. setBlastList supplies the list and refreshes; until it is called, the
 * adapter reports no rows. Each bind ties the row's swipe layout to its blast id in one shared
 * ViewBinderHelper. Each button closes that row's swipe layout before calling its own callback.
 * Delete, upload and download callbacks get the view and a position, while row taps and edit get
 * the blast itself.
 */
package com.evlalor.o_pitdev.recyclerviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.blast;

import java.util.ArrayList;

public class BlastAdapter extends RecyclerView.Adapter<BlastAdapter.blastAdapterViewHolder> {
    private static final String TAG = "BlastAdapter";
    private ArrayList<blast> mBlastList;

    private int selectedPosition;
    private final blastAdapterOnClickHandler mClickHandler;
    private final OnDeleteClicked mOnDeleteButton;
    private final OnUploadClicked mOnUploadButton;
    private final OnDownloadClicked mOnDownloadButton;
    private final OnEditClicked mOnEditButton;
    private boolean online;
    private boolean local;

    private Context mContext;
    /**
     * Keeps the open or closed swipe state for each string key across recycled rows. With
     * setOpenOnlyOne(true) from the constructor, opening one row closes any other.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    public BlastAdapter(blastAdapterOnClickHandler mClickHandler, Context mContext, OnDeleteClicked onDelete, OnUploadClicked onUpload, OnDownloadClicked onDownload, OnEditClicked onEdit, boolean online, boolean local) {
        this.mClickHandler = mClickHandler;
        this.mContext = mContext;
        mOnDeleteButton = onDelete;
        mOnUploadButton = onUpload;
        mOnDownloadButton = onDownload;
        mOnEditButton = onEdit;
        viewBinderHelper.setOpenOnlyOne(true);
        this.online = online;
        this.local = local;
    }

    public class blastAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView mBlastName;
        public final TextView mLocationName;
        public final ConstraintLayout mCL;
        public final SwipeRevealLayout swipeLayout;
        public final ImageView mDelete;
        public final ImageView mEdit;
        public final ImageView mUpload;
        public final ImageView mDownload;

        public blastAdapterViewHolder(View view) {
            super(view);
            mBlastName = view.findViewById(R.id.tv_blast_name);
            mLocationName = view.findViewById(R.id.tv_blast_location);
            mCL = view.findViewById(R.id.rv_bg);
            mDelete = view.findViewById(R.id.iv_delete);
            mEdit = view.findViewById(R.id.iv_edit);
            mUpload = view.findViewById(R.id.iv_upload);
            mDownload = view.findViewById(R.id.iv_download);
            swipeLayout = view.findViewById(R.id.sl_blasts);

            view.setOnClickListener(this);
        }

        /**
         * A tap on the holder's root view takes the blast at the holder's current adapter position
         * and passes it to the click handler.
         */
        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            blast selectedBlast = mBlastList.get(adapterPosition);
            mClickHandler.onClick(selectedBlast);
        }
    }

    @NonNull
    @Override
    public blastAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        view = inflater.inflate(R.layout.rview_blasts, parent, false);
        return new blastAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull blastAdapterViewHolder holder, final int position) {
        // Buttons not hidden here keep the layout's own visibility. If the layout shows all four,
        // online alone leaves download, and offline alone leaves upload and delete. The local flag
        // then shows edit and hides upload, so online plus local gives download and edit, and
        // offline plus local gives delete and edit.
        if(this.online){
            holder.mUpload.setVisibility(View.GONE);
            holder.mDelete.setVisibility(View.GONE);
            holder.mEdit.setVisibility(View.GONE);
        }
        else{
            holder.mDownload.setVisibility(View.GONE);
            holder.mEdit.setVisibility(View.GONE);
        }
        if(this.local){
            holder.mEdit.setVisibility(View.VISIBLE);
            holder.mUpload.setVisibility(View.GONE);
        }
        // The key is the blast id rather than the position, so a row's open state stays with its
        // blast when holders are reused.
        viewBinderHelper.bind(holder.swipeLayout, String.valueOf(mBlastList.get(position).id));
        // Each listener captures the position from this bind and reads the list through that
        // position when clicked.
        holder.mCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewBinderHelper.closeLayout(String.valueOf(mBlastList.get(position).id));
                mClickHandler.onClick(mBlastList.get(position));
            }
        });

        holder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewBinderHelper.closeLayout(String.valueOf(mBlastList.get(position).id));
                // Delete, upload and download pass the caller a position rather than a blast, so
                // the caller resolves it against the list it gave to setBlastList.
                mOnDeleteButton.onDeleteClicked(v, position);
            }
        });

        holder.mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewBinderHelper.closeLayout(String.valueOf(mBlastList.get(position).id));
                mOnUploadButton.onUploadClicked(v, position);
            }
        });

        holder.mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewBinderHelper.closeLayout(String.valueOf(mBlastList.get(position).id));
                mOnDownloadButton.onDownloadClicked(v, position);
            }
        });

        holder.mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewBinderHelper.closeLayout(String.valueOf(mBlastList.get(position).id));
                // Edit, unlike the other buttons, passes the blast object itself.
                mOnEditButton.onEditClicked(mBlastList.get(position));
            }
        });

        holder.mBlastName.setText(mBlastList.get(position).blast_name);
        holder.mLocationName.setText(String.valueOf(mBlastList.get(position).location_name));
    }

    @Override
    public int getItemCount() {
        // mBlastList is null until setBlastList is called, and in that state the list reports zero
        // rows.
        if (null == mBlastList) return 0;
        return mBlastList.size();
    }

    public void setBlastList(ArrayList<blast> blasts) {
        // Stores the caller's list object itself, then asks every visible row to rebind.
        mBlastList = blasts;
        notifyDataSetChanged();
    }

    /**
     * Receives the tapped blast, whether the tap hit the row root or the inner layout.
     */
    public interface blastAdapterOnClickHandler {
        void onClick(blast blast);
    }

    public interface OnDeleteClicked {
        void onDeleteClicked(View v, int position);
    }

    public interface OnUploadClicked {
        void onUploadClicked(View v, int position);
    }

    public interface OnDownloadClicked {
        void onDownloadClicked(View v, int position);
    }

    public interface OnEditClicked {
        void onEditClicked(blast selectedBlast);
    }
}
