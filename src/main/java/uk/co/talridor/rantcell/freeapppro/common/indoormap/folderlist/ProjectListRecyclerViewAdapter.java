/*
 * Shows a list of folder JSON objects, one row each with the folder name, and reports a tapped
 * folder's name and email to the owning IndoorMapProjectListFragment. The fragment's
 * isImageDataIsPresentToCreateAFolder flag is read at tap time. When it is set, the choice goes
 * through a confirmation dialog before selectedFolderName is called; otherwise selectedFolderName
 * is called at once. The adapter reads the caller's list directly, so the caller's changes show
 * once the adapter is notified.
 */
package uk.co.talridor.rantcell.freeapppro.common.indoormap.folderlist;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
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
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * {@link RecyclerView.Adapter} that lists the indoor map project folders.
 */
public class ProjectListRecyclerViewAdapter extends RecyclerView.Adapter<ProjectListRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "ProjectListRecyclerView";
    
    /**
     * The same list object the caller passed in, not a copy. getItemCount and every bind read it
     * live.
     */
    private final List<JSONObject> mValues;
    /**
     * May be null. The click handlers then do nothing, and the dialog's submit only shows its
     * toast.
     */
    private final IndoorMapProjectListFragment indoorMapProjectListFragment;
    
    public ProjectListRecyclerViewAdapter(List<JSONObject> items, IndoorMapProjectListFragment indoorMapProjectListFragment) {
        mValues = items;
        this.indoorMapProjectListFragment = indoorMapProjectListFragment;
        
        Log.d(TAG, "ProjectListRecyclerViewAdapter: ");
    }
    
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
        // still lets the row layout's layout params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_indoor_map_project, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Rows whose folder name is missing or JSON null are cleared, so a recycled holder does
        // not keep the text and click listener of the row it showed before.
        if (!mValues.get(position).isNull("cFolderName")) {
            try {
                // A missing cEmail is bound as an empty string, so the row is still shown.
                bindData(holder, mValues.get(position).getString("cFolderName"),
                        mValues.get(position).optString("cEmail"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            holder.projectNameText.setText("");
            holder.parentLayout.setOnClickListener(null);
        }
    }
    
    /**
     * message is the folder name and email is the folder's cEmail. The click listener is replaced
     * on every bind, so a recycled holder reports the row it now shows.
     */
    private void bindData(ViewHolder holder, String message, String email) {
        holder.projectNameText.setText(message);
        
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                // The flag is checked when the row is tapped, not when it is bound, so a flag
                // change takes effect on the next tap without rebinding.
                if (indoorMapProjectListFragment != null && indoorMapProjectListFragment.isImageDataIsPresentToCreateAFolder) {
                    dialogToAlertUser(context, message, email);
                } else if (indoorMapProjectListFragment != null) {
                    indoorMapProjectListFragment.selectedFolderName(message, email);
                }
            }
        });
        
    }
    
    /**
     * Only the submit button reports the folder to the fragment. Cancel only closes the dialog.
     */
    private void dialogToAlertUser(final Context context, String message, String email) {
        if (context != null) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            LayoutInflater li = LayoutInflater.from(context);
            // Inflated with no parent because the dialog supplies its own container for the view
            // set on the builder.
            View view = li.inflate(R.layout.indoor_folder_accept_layout, null);
            // Not cancelable, so back presses and outside taps are ignored and only the two
            // buttons close the dialog.
            alertDialogBuilder.setView(view).setCancelable(false);
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            
            TextView questionText = view.findViewById(R.id.indoor_question_textview);
            TextView dialogHeader = view.findViewById(R.id.dialog_header_label);
            TextView cancelButton = view.findViewById(R.id.dialog_cancel_btn);
            TextView submitButton = view.findViewById(R.id.dialog_submit_btn);
            
            dialogHeader.setText(message);
            
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.showToastMessage(context, "Cancelled");
                    alertDialog.cancel();
                }
            });
            
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (indoorMapProjectListFragment != null) {
                        indoorMapProjectListFragment.selectedFolderName(message, email);
                    }
                    Utils.showToastMessage(context, "Submitted");
                    alertDialog.cancel();
                }
            });
            
            // For example, a folder named "Site A" gives "Are you sure you want to save this floor
            // plan under Site A folder?".
            questionText.setText("Are you sure you want to save this floor plan under " + message + " folder?");
        }
    }
    
    @Override
    public int getItemCount() {
        return mValues.size();
    }
    
    /**
     * Looks up the clickable row container and the name text once per inflated row, and reuses
     * them on every later bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout parentLayout;
        public TextView projectNameText;
        
        public ViewHolder(View itemView) {
            super(itemView);
            parentLayout = itemView.findViewById(R.id.floor_plan_project_name_parent_layout);
            projectNameText = itemView.findViewById(R.id.project_name);
        }
    }
}
