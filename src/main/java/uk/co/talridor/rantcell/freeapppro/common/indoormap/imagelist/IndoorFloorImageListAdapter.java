/*
 * Shows the floor plans of one folder, reusing the folder row layout, with each row labelled by
 * place name and floor id. A tap passes the row's JSON to IndoorFloorPlanList.sendData, and a long
 * press passes its position to deleteImageFromServer. The list is the fragment's own imageList, so
 * the fragment refreshes rows by changing that list and notifying this adapter.
 */
package uk.co.talridor.rantcell.freeapppro.common.indoormap.imagelist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.R;

/**
 * {@link RecyclerView.Adapter} that lists the floor plans of a folder.
 */
public class IndoorFloorImageListAdapter extends RecyclerView.Adapter<IndoorFloorImageListAdapter.MyViewHolder> {
    private static final String TAG = "IndoorFloorImageListA";
    
    /**
     * The fragment's imageList itself, changed in place by the fragment's load and delete tasks.
     */
    private final List<JSONObject> list;
    /**
     * Receives every tap and long press. It is not null-checked, so it must be set.
     */
    private final IndoorFloorPlanList indoorFloorPlanList;
    
    public IndoorFloorImageListAdapter(List<JSONObject> items, IndoorFloorPlanList indoorFloorPlanList) {
        this.indoorFloorPlanList = indoorFloorPlanList;
        list = items;
    }
    
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_indoor_map_project, parent, false);
        return new MyViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The row object and its position are captured by the listeners set in updateList.
        updateList(holder, list.get(position), position);
    }
    
    private void updateList(final MyViewHolder holder, final JSONObject jsonObject, final int pos) {
        try {
            // Two spaces separate the place name and the floor id, for example "Lobby  3". A
            // missing key clears the text, so a recycled holder does not keep the previous row's.
            String val = jsonObject.getString("Placename") + "  " + jsonObject.getString("cFloorId");
            holder.imageNameText.setText(val);
        } catch (JSONException e) {
            holder.imageNameText.setText("");
            e.printStackTrace();
        }
        // Replaced on every bind, so a recycled holder sends the JSON of the row it now shows.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indoorFloorPlanList.sendData(jsonObject);
            }
        });
        
        // A long press asks to delete the floor plan
        holder.parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Passes the position from bind time. The fragment uses it to index its imageList.
                indoorFloorPlanList.deleteImageFromServer(pos);
                // Returning true consumes the long press, so the normal click listener does not
                // also fire.
                return true;
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return list.size();
    }
    
    protected static class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout parentLayout;
        public TextView imageNameText;
        
        public MyViewHolder(View view) {
            super(view);
            parentLayout = view.findViewById(R.id.floor_plan_project_name_parent_layout);
            imageNameText = view.findViewById(R.id.project_name);
        }
    }
}
