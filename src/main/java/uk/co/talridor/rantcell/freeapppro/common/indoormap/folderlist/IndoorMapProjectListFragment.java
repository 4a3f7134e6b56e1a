/*
 * Shows the user's folders, fetched from a server, in a list and runs in one of two modes chosen
 * by whether the fragment was created with saved details. newInstance stores the details string as
 * an argument, and onCreate parses it into jsonObject on a separate thread. After the views exist,
 * GetFolderListFromServer POSTs a request and refills projectNameList, the same list the adapter
 * displays. selectedFolderName then either writes the chosen folder name into jsonObject and hands
 * it to the host activity, or opens the floor-plan list for that folder. The host must implement
 * OnFragmentInteractionListener, which onAttach enforces.
 */
package uk.co.talridor.rantcell.freeapppro.common.indoormap.folderlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.indoormap.imagelist.IndoorFloorPlanList;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class IndoorMapProjectListFragment extends Fragment {
    private static final String TAG = "IndoorMapProjectListFra";
    private static final String ARG_SAVE_DATA="indoor_floor_save_detail_object";
    /**
     * Shared with the adapter, so it is only cleared and refilled in place, never replaced. Each
     * element is one folder object from the server, and the name check reads its "cFolderName".
     */
    private final List<JSONObject> projectNameList = new ArrayList<>();
    /**
     * Stays null when there are no arguments, and also until LoadData has finished parsing. While
     * it is null, the duplicate-name check is skipped and selectedFolderName sends nothing in
     * folder-creation mode.
     */
    private JSONObject jsonObject;
    private ProjectListRecyclerViewAdapter adapter;
    private OnFragmentInteractionListener mListener;
    /**
     * True only when the fragment has arguments. It decides whether the new-folder entry is shown
     * and what selecting a folder does.
     */
    protected boolean isImageDataIsPresentToCreateAFolder = false;
    private Thread thread;
    LinearLayout linearProgressBar;
    LinearLayout linearLayout;
    /**
     * Both fields are computed when the instance is constructed, so a later change to the
     * preference is not seen. With no stored address, the concatenation gives the text
     * "null/service/indoormap".
     */
    String server_address = ApplicationSettings.getPref("url_address", null);
    String url = server_address + "/service/indoormap";

    public IndoorMapProjectListFragment() {
    }

    /**
     * A null string gives no arguments and so browse mode. Any non-null string, even an empty one,
     * gives folder-creation mode; an unparsable one ends up as an empty JSON object.
     */
    public static IndoorMapProjectListFragment newInstance(String savenDetails) {
        IndoorMapProjectListFragment fragment = new IndoorMapProjectListFragment();
        if(savenDetails!=null){
            Bundle args = new Bundle();
            args.putString(ARG_SAVE_DATA,savenDetails);
            fragment.setArguments(args);
        }

        return fragment;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only drops the reference; the parse thread is not stopped by this.
        thread=null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null){
            isImageDataIsPresentToCreateAFolder =true;
            String savenDetails = getArguments().getString(ARG_SAVE_DATA);
            // Parsing runs concurrently with view creation, so jsonObject may still be null when
            // onCreateView and onViewCreated run.
            thread = new Thread(new LoadData(savenDetails,this));
            thread.start();
        }else {
            isImageDataIsPresentToCreateAFolder=false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_indoor_map_project_list_list, container, false);
        linearProgressBar=view.findViewById(R.id.linear_layout_progress_bar);
        linearLayout=view.findViewById(R.id.folder_list_layout);
        Context context = view.getContext();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter receives the shared list and a reference to this fragment.
        adapter=new ProjectListRecyclerViewAdapter(projectNameList,this);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        clickEvents(view);
        // The fetch starts only after onCreateView has assigned linearProgressBar, linearLayout
        // and adapter, because the task's callbacks use all three.
        getFolderListFromServer();
    }

    private void getFolderListFromServer() {
        try {
            // requireContext throws IllegalStateException when the fragment is not attached. That
            // case is only logged, and no fetch is made.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
            String email = sp.getString("Email", null);
            GetFolderListFromServer asyncTask=new GetFolderListFromServer(this);
            // The argument order matters: doInBackground reads the URL at index 0 and the e-mail
            // at index 1.
            asyncTask.execute(url,email);
        }catch (IllegalStateException e){
            Log.d(TAG, "getFolderListFromServer: "+e.getMessage());
        }
    }

    private void clickEvents(View view) {
        TextView newProjectName = view.findViewById(R.id.floor_plan_new_project_name);
        // Only folder-creation mode offers a new folder; in browse mode the entry is removed from
        // the layout.
        if(isImageDataIsPresentToCreateAFolder){
            newProjectName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newProjectFunction(requireContext());
                }
            });
        }else {
            newProjectName.setVisibility(View.GONE);
        }
    }

    private void newProjectFunction(Context context) {
        if(context!=null){
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            final View v = LayoutInflater.from(context).inflate(R.layout.indoor_map_search_dialog, null);
            // Not cancelable, so back presses and outside touches do not dismiss it. Only the
            // cancel button or a valid submit closes it.
            builder.setView(v).setCancelable(false);

            final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
            // The transparent window background is set before show so the custom layout supplies
            // the dialog's visible shape.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
            TextView search_label = v.findViewById(R.id.search_floor_plan_label);
            search_label.setText(R.string.image_folder_name);
            TextView label = v.findViewById(R.id.search_label);
            label.setText(R.string.image_folder_label);

            final EditText searchText = v.findViewById(R.id.Floor_name);
            searchText.setHint("Enter folder Name");
            TextView cancel = v.findViewById(R.id.floor_plan_cancel);
            TextView yes = v.findViewById(R.id.floor_plan_submit);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.showToastMessage(context,"Cancelled");
                    alertDialog.cancel();
                }
            });

            // An invalid name leaves the dialog open with a toast explaining why. A valid one
            // reads the stored e-mail, which may be null, and passes both on.
            yes.setOnClickListener((View view) -> {
                String s = searchText.getText().toString();
                if(checkIsProjectNameAllowedAndValid(s)){
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
                    String email = sp.getString("Email", null);
                    selectedFolderName(s, email);
                    alertDialog.cancel();
                }
            });
        }
    }

    /**
     *
     * @param s contains the folder name that have been entered by the user
     * @return true if the folder name is valid
     */
    private boolean checkIsProjectNameAllowedAndValid(String s) {
        // Null or empty names are rejected, but whitespace such as " " passes because the text is
        // not trimmed. The duplicate check runs only once jsonObject exists and is
        // case-insensitive, so "Floor1" matches an existing "floor1".
        if(s!=null && !s.isEmpty()){
            if(jsonObject!=null){
                boolean exist=false;

                for (JSONObject obj: projectNameList) {
                    try {

                            if(obj.getString("cFolderName").equalsIgnoreCase(s)){
                                exist=true;
                                break;
                            }

                    } catch (JSONException e) {
                        // A list element without a readable "cFolderName" rejects the name
                        // outright instead of skipping that element.
                        e.printStackTrace();
                        return false;
                    }
                }
                if(exist){
                    Utils.showToastMessage(requireContext(),"Already this folder Exist, Please select it from the List");
                   return false;
                }

            }


        }else {
            Utils.showToastMessage(requireContext(), "Folder name cannot be empty.");
            return false;
        }
        return true;
    }

    /**
     *
     * @param s the project name for which the floor plan list should be fetched and displayed
     */
    protected void selectedFolderName(String s,String email) {
        // In folder-creation mode, "cFolderName" in the parsed details is set or overwritten with
        // the chosen name. In browse mode, IndoorFloorPlanList is added into R.id.map over this
        // fragment, and the "imageList" back-stack entry lets back return to this list.
        if(isImageDataIsPresentToCreateAFolder){
            if(jsonObject!=null){
                try {
                    jsonObject.put("cFolderName",s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendTheFloorPlanDetailsToServer(jsonObject);
            }
        }else {

            requireActivity().getSupportFragmentManager()
                    .beginTransaction().add(R.id.map, IndoorFloorPlanList.newInstance(s,email)).addToBackStack("imageList").commit();
        }
    }

    /**
     *
     * @param jsonObject contains the needed information to send the data to Server
     */
    private void sendTheFloorPlanDetailsToServer(JSONObject jsonObject) {
            // mListener was set in onAttach. After the details are handed over, the activity's
            // back handling is triggered to leave this screen.
            mListener.sendImageObject(jsonObject);
            requireActivity().onBackPressed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here guarantees mListener is non-null for as long as the fragment is
        // attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void sendImageObject(JSONObject jsonObject);
    }

    private static class LoadData implements Runnable {
        private final String mapDetails;
        private final IndoorMapProjectListFragment indoorMapProjectListFragment;
        public LoadData(String saveDetails, IndoorMapProjectListFragment indoorMapProjectListFragment) {
            this.mapDetails=saveDetails;
            this.indoorMapProjectListFragment=indoorMapProjectListFragment;
        }

        /**
         * Parses the saved details into the fragment's JSON object, or an empty one if parsing fails.
         */
        @Override
        public void run() {
            if(indoorMapProjectListFragment!=null){
                try {
                    // A parse failure still leaves a non-null, empty object, so after run
                    // jsonObject is never null. In that case the sent object carries only the
                    // folder name.
                    indoorMapProjectListFragment.jsonObject=new JSONObject(mapDetails);
                } catch (JSONException e) {
                    indoorMapProjectListFragment.jsonObject=new JSONObject();
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Fetches the folder list for the given e-mail from the server.
     */
    private static class GetFolderListFromServer extends AsyncTask<String,Void,String>{
        private final IndoorMapProjectListFragment indoorMapProjectListFragment;
        /**
         * Creates a new asynchronous task. This constructor must be invoked on the UI thread.
         */
        public GetFolderListFromServer(IndoorMapProjectListFragment indoorMapProjectListFragment) {
            this.indoorMapProjectListFragment = indoorMapProjectListFragment;
        }

        /**
         * Builds the body {"getProjectList":"true","cEmail":email}. A null e-mail leaves "cEmail"
         * out, because JSONObject.put with a null value removes the key. It then POSTs with 10000
         * ms connect and read timeouts through FirebasePerfHttpClient, which records the call for
         * Firebase Performance Monitoring. Any non-exception reply body is returned whatever its
         * HTTP status, and every caught failure returns null.
         */
        @Override
        protected String doInBackground(String... strings) {
            DefaultHttpClient httpClient = null;
            try {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("getProjectList","true");
                jsonObject.put("cEmail",strings[1]);
                HttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                httpClient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(strings[0]);
                httpPost.setEntity(new StringEntity(jsonObject.toString()));
                HttpResponse response = FirebasePerfHttpClient.execute(httpClient , httpPost);
                return EntityUtils.toString(response.getEntity());

            } catch (UnsupportedEncodingException e) {
                // This runs on the worker thread, which is why hideProgressBar posts its view
                // changes to the UI thread.
                hideProgressBar(indoorMapProjectListFragment);
                Log.d(TAG, "doInBackground: "+e.getMessage());
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                hideProgressBar(indoorMapProjectListFragment);
                Log.d(TAG, "doInBackground: "+e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                hideProgressBar(indoorMapProjectListFragment);
                Log.d(TAG, "doInBackground: "+e.getMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                hideProgressBar(indoorMapProjectListFragment);
                Log.d(TAG, "doInBackground: "+e.getMessage());
            } finally {
                // A new client is made on each call, so its connection manager is shut down on
                // every path, including success.
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(s!=null && indoorMapProjectListFragment!=null){
                try {
                    // The reply must be an object with a "message" array; a missing key or a
                    // non-JSON body lands in the catch below.
                    JSONArray jsonArray = new JSONObject(s).getJSONArray("message");
                    // The list is cleared before the size check, so an empty reply leaves no stale
                    // folders; the adapter is notified in that case too.
                    indoorMapProjectListFragment.projectNameList.clear();
                    // The list was already cleared, so an empty reply also leaves no stale
                    // folders, and the adapter is still notified.
                    if(jsonArray.length()==0){
                        indoorMapProjectListFragment.adapter.notifyDataSetChanged();
                        Utils.showToastMessage(indoorMapProjectListFragment.getContext(),"No Folders Found");
                    }else {
                        for (int i=0;i<jsonArray.length();i++){
                            // Every element must be a JSON object; the first one that is not
                            // throws, leaving only the earlier elements in the list.
                            indoorMapProjectListFragment.projectNameList.add(jsonArray.getJSONObject(i));}
                        indoorMapProjectListFragment.adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    hideProgressBar(indoorMapProjectListFragment);
                    Utils.showToastMessage(indoorMapProjectListFragment.getContext(),"Unable to load the List");
                    Log.d(TAG, "onPostExecute: "+e.getMessage());
                    e.printStackTrace();
                }
            }else {
                // Reached when the request failed and returned null.
                if(indoorMapProjectListFragment!=null){
                    hideProgressBar(indoorMapProjectListFragment);
                    Utils.showToastMessage(indoorMapProjectListFragment.getContext(),"Unable to load the List");
                }

            }
            // Called on every path, so the progress view always hides and the list shows. The
            // earlier calls in the error branches only repeat the same visibility changes.
            hideProgressBar(indoorMapProjectListFragment);
        }

        private void hideProgressBar(IndoorMapProjectListFragment indoorMapProjectListFragment) {
            // Nothing happens unless the fragment is visible, which also ensures getActivity is
            // non-null. Two UI-thread posts are queued in order: first hide the progress bar, then
            // show the folder list.
            if(indoorMapProjectListFragment!=null && indoorMapProjectListFragment.isVisible()){
                indoorMapProjectListFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        indoorMapProjectListFragment.linearProgressBar.setVisibility(View.GONE);

                    }
                });
                indoorMapProjectListFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        indoorMapProjectListFragment.linearLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
