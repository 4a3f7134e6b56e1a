/*
 * Shows one row per device model, with the device name, a green or red connection state and a
 * channel label, and starts a Bluetooth connection when a row is tapped. The row's adapter
 * position picks the path. Rows 0, 2 and 3 start ClientClass1, ClientClass3 or ClientClass4
 * threads with the matching UUID from IndoorSyncActivity. Row 1 starts BluetoothService1 with the
 * device in the intent. Names come from bluetoothDevices and states from deviceModels at the same
 * index, so the two must line up. Every bind schedules a full refresh one second later, so the
 * status text follows later changes to the models.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;

class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ConfigViewHolder> {
    private Context context;
    /**
     * Indexed by the same position as deviceModels and needs at least getItemCount() entries. A
     * shorter array throws during binding, and the catch below then leaves that row partly filled.
     */
    BluetoothDevice[] bluetoothDevices;
    ArrayList<IndoorSyncActivity.DeviceModel> deviceModels;
    Database db;
    String[] list;
    BluetoothService1 mChat;

    public DeviceAdapter(Context context, ArrayList<IndoorSyncActivity.DeviceModel> deviceModels, BluetoothDevice[] bluetoothDevices, Database db) {
        this.context = context;
        this.bluetoothDevices = bluetoothDevices;
        this.deviceModels = deviceModels;
        this.db = db;
    }

    @NonNull
    @Override
    public ConfigViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dlist, parent, false);
        return new ConfigViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConfigViewHolder holder, int position) {
        try {
            holder.testName.setText(bluetoothDevices[position].getName());
            // Only btstatus 1 counts as connected. Any other value shows "NOT CONNECTED" in red.
            holder.itemstatus.setText(deviceModels.get(position).btstatus == 1 ? "CONNECTED" : "NOT CONNECTED");
            if (deviceModels.get(position).btstatus == 1) {
                holder.itemstatus.setTextColor(Color.GREEN);
            } else {
                holder.itemstatus.setTextColor(Color.RED);
            }
            int countposition = deviceModels.get(position).countposition;
            // For example, countposition 2 shows "Channel 2".
            holder.itemchannel.setText("Channel " + String.valueOf(countposition));
            holder.synclayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind time, so
                    // the device connected is the one now at that index. Positions above 3 match
                    // no branch and do nothing.
                    if (holder.getAdapterPosition() == 0) {
                        // Each branch checks the default adapter first, so no connection attempt
                        // starts while Bluetooth is off.
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ClientClass1 clientClass1 = new ClientClass1(IndoorSyncActivity.myuuid.toString(), bluetoothDevices[holder.getAdapterPosition()], holder.getAdapterPosition(), context);
                        clientClass1.start();
                    } else if (holder.getAdapterPosition() == 1) {

                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Row 1 goes through a service instead of a client thread. The device
                        // travels as a parcelable extra under "devicename", with "isIndoor" set
                        // true.
                        Intent in = new Intent(context, BluetoothService1.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);

                        in.putExtra("devicename", bluetoothDevices[holder.getAdapterPosition()]);
                        in.putExtra("isIndoor", true);

                        // start service
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // On API 26 and above a started service is launched this way, which
                            // obliges it to call startForeground shortly after starting.
                            context.startForegroundService(in);
                        } else {
                            context.startService(in);
                        }
                    } else if (holder.getAdapterPosition() == 2) {
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ClientClass3 clientClass1 = new ClientClass3(IndoorSyncActivity.myuuid3.toString(), bluetoothDevices[holder.getAdapterPosition()], holder.getAdapterPosition(), context);
                        clientClass1.start();
                    } else if (holder.getAdapterPosition() == 3) {
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ClientClass4 clientClass1 = new ClientClass4(IndoorSyncActivity.myuuid4.toString(), bluetoothDevices[holder.getAdapterPosition()], holder.getAdapterPosition(), context);
                        clientClass1.start();
                    }
                }
            });
            // Handler() with no argument uses the current thread's looper, the main one here.
            // notifyDataSetChanged rebinds every visible row and each bind posts again, so rows
            // are redrawn about once a second while the list is bound.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    notifyDataSetChanged();
                }
            }, 1000);
        } catch (Exception e) {
            // A failure while binding is only printed, and the row keeps whatever was set before
            // it.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows deviceModels, not bluetoothDevices.
        return deviceModels.size();
    }

    public class ConfigViewHolder extends RecyclerView.ViewHolder {
        TextView testName, itemstatus, itemchannel;
        RelativeLayout synclayout;

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        public ConfigViewHolder(@NonNull View itemView) {
            super(itemView);
            testName = (TextView) itemView.findViewById(R.id.dlistitem);
            itemstatus = (TextView) itemView.findViewById(R.id.itemstatus);
            itemchannel = (TextView) itemView.findViewById(R.id.itemchannel);
            synclayout = (RelativeLayout) itemView.findViewById(R.id.synclayout);
        }
    }

}
