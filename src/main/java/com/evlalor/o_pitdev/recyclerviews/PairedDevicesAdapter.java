/*
 * Lists Bluetooth devices by name and address, and highlights the one whose address equals the
 * selected address. setDeviceList swaps in the list and the selection together, then rebinds every
 * row. A row tap passes the BluetoothDevice at that position to the click handler.
 */
package com.evlalor.o_pitdev.recyclerviews;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.o_pitdev.R;

import java.util.ArrayList;

public class PairedDevicesAdapter extends RecyclerView.Adapter<PairedDevicesAdapter.pairedAdapterViewHolder> {
    private static final String TAG = "PairedDevicesAdapter";
    private ArrayList<BluetoothDevice> mDeviceList;
    /**
     * Holds the address string of the highlighted device. A null value, or an address not in the
     * list, leaves every row unhighlighted.
     */
    private String selectedDevice;

    private int selectedPosition;
    private final pairedAdapterOnClickHandler mClickHandler;
    private Context mContext;

    public PairedDevicesAdapter(pairedAdapterOnClickHandler mClickHandler, Context mContext) {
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
            BluetoothDevice selectedDevice = mDeviceList.get(adapterPosition);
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
        holder.mDeviceName.setText(mDeviceList.get(position).getName());
        holder.mDeviceAddress.setText(mDeviceList.get(position).getAddress());
        // Rows are matched by address, not by name, so two devices with the same name are still
        // told apart.
        if(mDeviceList.get(position).getAddress().equals(selectedDevice)){
            holder.mSelectIndicator.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorAccent));
            selectedPosition = position;
        } else {
            // Both branches set a colour because a recycled holder may still carry the accent from
            // an earlier selected row.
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
     * The selection changes only through this call, which refreshes every row.
     */
    public void setDeviceList(ArrayList<BluetoothDevice> devices, String selectedDevice) {
        mDeviceList = devices;
        this.selectedDevice = selectedDevice;
        notifyDataSetChanged();
    }

    public interface pairedAdapterOnClickHandler {
        void onClick(BluetoothDevice selectedDevice);
    }
}
