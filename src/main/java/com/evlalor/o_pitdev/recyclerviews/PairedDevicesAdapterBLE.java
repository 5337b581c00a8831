/*
 * Lists Bluetooth LE scan results, showing each device's name with its signal strength and its
 * address. It highlights the row whose address equals the selected address. setDeviceList sets
 * both the selection and the list, then refreshes every row. setSelected changes only the stored
 * address, so the highlight moves at the next bind. A row tap hands the ScanResult at that
 * position to the click handler.
 */
package com.evlalor.o_pitdev.recyclerviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.o_pitdev.R;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class PairedDevicesAdapterBLE extends RecyclerView.Adapter<PairedDevicesAdapterBLE.pairedAdapterViewHolder> {
    private static final String TAG = "PairedDevicesAdapterBLE";
    private List<ScanResult> mDeviceList;
    private String selectedDevice;

    private int selectedPosition;
    private final pairedAdapterOnClickHandler mClickHandler;
    private Context mContext;

    /**
     * This call does not notify the adapter, so rows already on screen keep their old highlight
     * until they are rebound.
     */
    public void setSelected(String selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    public PairedDevicesAdapterBLE(pairedAdapterOnClickHandler mClickHandler, Context mContext) {
        this.mClickHandler = mClickHandler;
        this.mContext = mContext;
    }

    public class pairedAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView mDeviceName;
        public final TextView mDeviceAddress;
        public final View mSelectIndicator;
        public pairedAdapterViewHolder(View view) {
            super(view);
            mDeviceName = view.findViewById(R.id.tv_device_name);
            mDeviceAddress = view.findViewById(R.id.tv_device_address);
            mSelectIndicator = view.findViewById(R.id.blast_icon);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION (-1) while an item is being removed or a
            // layout is pending. Returning early here avoids reading the list at index -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            ScanResult selectedDevice = mDeviceList.get(adapterPosition);
            mClickHandler.onClick(selectedDevice);
        }
    }

    @NonNull
    @Override
    public pairedAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        view = inflater.inflate(R.layout.rview_paired_devices_cll, parent, false);
        return new pairedAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull pairedAdapterViewHolder holder, int position) {
        // The name is followed by the RSSI from the scan result; for example, a reading of -60
        // appends " (-60 dB)".
        holder.mDeviceName.setText(mDeviceList.get(position).getDevice().getName()+" ("+mDeviceList.get(position).getRssi()+" dB)");
        holder.mDeviceAddress.setText(mDeviceList.get(position).getDevice().getAddress());
        if(mDeviceList.get(position).getDevice().getAddress().equals(selectedDevice)){
            holder.mSelectIndicator.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorAccent));
        } else {
            // A recycled holder needs the plain colour set explicitly, or it could keep the accent
            // from a selected row.
            holder.mSelectIndicator.setBackgroundColor(ContextCompat.getColor(mContext,R.color.lightAssetColor));
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rows until setDeviceList supplies a list.
        if (null == mDeviceList) return 0;
        return mDeviceList.size();
    }

    /**
     * The address is stored before the refresh so that every rebound row compares against the new
     * selection.
     */
    public void setDeviceList(List<ScanResult> devices, String selectedDevice) {
        this.selectedDevice = selectedDevice;
        mDeviceList = devices;
        notifyDataSetChanged();
    }

    public interface pairedAdapterOnClickHandler {
        void onClick(ScanResult selectedDevice);
    }
}
