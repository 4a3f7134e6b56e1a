/*
 * Shows each JSON floor-plan row as one list item whose text is its place name and floor id. A tap
 * hands the row object to the owning IndoorMapList through sendImage. A long press passes the
 * row's bound position to deleteImageFromServer. The adapter holds the same list object the
 * fragment fills and edits, so the fragment changes that list and then calls notifyDataSetChanged
 * to redraw.
 */
package uk.co.talridor.rantcell.freeapppro.common.indoormap.normalsearchlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.R;

/**
 * Needs a non-null IndoorMapList because both listeners call back into it for every row.
 */
public class IndoorFloorImageSearchListAdapter extends RecyclerView.Adapter<IndoorFloorImageSearchListAdapter.ViewHolder> {

    private static final String TAG = "IndoorFloorImageSearchL";
    /**
     * The fragment's own imageList, passed in at construction, so rows added or removed there show
     * up after a notify.
     */
    private final List<JSONObject> list;
    IndoorMapList indoorMapList;

    public IndoorFloorImageSearchListAdapter(List<JSONObject> list, IndoorMapList indoorMapList) {
        this.list = list;
        this.indoorMapList = indoorMapList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each item uses the fragment_indoor_map_project layout, which must contain the two ids
        // that ViewHolder looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_indoor_map_project, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        updateUI(holder, list.get(position), position);
    }

    private void updateUI(ViewHolder holder, JSONObject jsonObject, int position) {
        try {
            // Place name and floor id are joined by two spaces, so Placename "Lab" with cFloorId
            // "2" shows "Lab  2"; if either key is missing the JSONException is only logged and
            // the text is left unchanged.
            String text = jsonObject.getString("Placename") + "  " + jsonObject.getString("cFloorId");
            holder.imageNameText.setText(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends the whole row object rather than its position, so the caller gets the data as it
        // was at bind time.
        holder.parentLayout.setOnClickListener(v -> {
            indoorMapList.sendImage(jsonObject);
        });
        holder.parentLayout.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so the plain click listener does not also
            // fire for the same touch.
            indoorMapList.deleteImageFromServer(position);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        /*
         * list are not Empty we return the count
         * If list is empty we return zero.
         * */
        return list.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout parentLayout;
        public TextView imageNameText;

        /**
         * Caches the two views once per holder so binding does not repeat the findViewById
         * lookups.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.parentLayout = itemView.findViewById(R.id.floor_plan_project_name_parent_layout);
            this.imageNameText = itemView.findViewById(R.id.project_name);
        }

    }
}
