/*
 * A fragment that shows the floor plans in one folder, loads them from the server and lets their
 * owner delete one. onCreate reads the folder name and email that newInstance put in the
 * arguments. onViewCreated builds the list over imageList and starts GetImageListFromFolder, which
 * posts a JSON request and refills imageList from the reply's "message" array. A tap hands the
 * row's JSON to the host activity through IndoorFloorPlanInterface and goes back. A long press
 * checks ownership, asks for confirmation, and SendDeleteRequest posts the delete and removes the
 * row from imageList.
 */
package uk.co.talridor.rantcell.freeapppro.common.indoormap.imagelist;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * A fragment listing the floor plans stored in a folder.
 * Activities containing this fragment MUST implement the {@link IndoorFloorPlanInterface} interface.
 */
public class IndoorFloorPlanList extends Fragment {
    
    private static final String ARG_FOLDER_NAME = "folderName";
    private static final String ARG_EMAIL = "cEmailId";
    private static final String TAG = "IndoorFloorPlanList";
    /**
     * Read once, when the class is initialised. A later change to the preference does not change
     * url while the process lives.
     */
    private static final String server_address = ApplicationSettings.getPref("url_address", null);
    /**
     * The list request and the delete request both post to this endpoint. They differ only by the
     * body, which carries getSubList or deleteFloorPlan.
     */
    private static final String url = server_address + "/service/indoormap";
    private String folderName;
    private String cEmailId;
    
    /**
     * The one list behind the adapter. It is only changed in place (clear, add, remove), so the
     * adapter keeps reading the same object.
     */
    private final List<JSONObject> imageList = new ArrayList<>();
    /**
     * Stays null until onViewCreated. Both tasks call notifyDataSetChanged on it.
     */
    private IndoorFloorImageListAdapter adapter;
    private LinearLayout linearProgressBar;
    private LinearLayout linearLayout;
    /**
     * Set in onAttach to the host activity, which receives the chosen floor plan.
     */
    private IndoorFloorPlanInterface listener;
    
    @SuppressWarnings("unused")
    public static IndoorFloorPlanList newInstance(String folderName, String email) {
        IndoorFloorPlanList fragment = new IndoorFloorPlanList();
        Bundle args = new Bundle();
        args.putString(ARG_FOLDER_NAME, folderName);
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public IndoorFloorPlanList() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, folderName and cEmailId stay null.
        if (getArguments() != null) {
            folderName = getArguments().getString(ARG_FOLDER_NAME);
            cEmailId = getArguments().getString(ARG_EMAIL);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_indoor_floor_plan_list, container, false);
        
        
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        linearProgressBar = view.findViewById(R.id.linear_layout_progress_bar);
        linearLayout = view.findViewById(R.id.folder_list_layout);
        
        TextView headerLabel = view.findViewById(R.id.indoor_header_label);
        headerLabel.setText(folderName);
        // Set the adapter
        RecyclerView mRecyclerView = view.findViewById(R.id.list);
        
        // requireContext does not throw here because the fragment is attached once its view
        // exists.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter is built over imageList before the load starts, so the rows the task adds
        // appear in the list the adapter already reads.
        adapter = new IndoorFloorImageListAdapter(imageList, IndoorFloorPlanList.this);
        mRecyclerView.setAdapter(adapter);
        
        
        // Runs on every view creation, for example when the fragment returns from the back stack.
        // Each reply replaces the list contents.
        loadData();
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the interface, so listener is set
        // before any row can be tapped.
        if (context instanceof IndoorFloorPlanInterface) {
            listener = (IndoorFloorPlanInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IndoorFloorPlanInterFace");
        }
        
    }
    
    private void loadData() {
        loadImageFromSubFolder(cEmailId, folderName);
    }
    
    /**
     * The body looks like {"getSubList":"true","cEmail":email,"cFolderName":folderName}, with the
     * flag sent as the string "true".
     */
    private void loadImageFromSubFolder(String email, String folderName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("getSubList", "true");
            jsonObject.put("cEmail", email);
            jsonObject.put("cFolderName", folderName);
            Log.d(TAG, "loadImageFromSubFolder: " + jsonObject.toString());
            // Runs asynchronously. Its result replaces the rows held in imageList.
            new GetImageListFromFolder(IndoorFloorPlanList.this, jsonObject).execute(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "selectedFolderName: " + folderName);
    }
    
    protected void sendData(JSONObject jsonObject) {
        Log.d(TAG, "sendData: " + jsonObject.toString());
        listener.sendData(jsonObject);
        // After the host gets the floor plan, a back press is sent to the activity to close this
        // list.
        requireActivity().onBackPressed();
    }
    
    /**
     * pos indexes imageList. The request renames keys: Placename becomes placeName, LATITUDE
     * becomes cLat and LONGITUDE becomes cLong. If any required key is missing, a JSONException is
     * thrown and logged, and no dialog is shown.
     */
    protected void deleteImageFromServer(final  int pos) {
        Log.d(TAG, "deleteImageFromServer: " + pos);
        JSONObject object = new JSONObject();
        try {
            final JSONObject jsonObject = imageList.get(pos);
            object.put("placeName", jsonObject.getString("Placename"));
            object.put("cFloorId", jsonObject.getString("cFloorId"));
            object.put("cLat", jsonObject.getString("LATITUDE"));
            object.put("cLong", jsonObject.getString("LONGITUDE"));
            object.put("cImage", jsonObject.getString("cImage"));
            object.put("cEmail", jsonObject.getString("cEmail"));
            // cFolderName is optional. It is copied only when it is present and not JSON null.
            if (!jsonObject.isNull("cFolderName")) {
                object.put("cFolderName", jsonObject.getString("cFolderName"));
            }
            object.put("deleteFloorPlan", "true");
            // A single space here, unlike the two in the row text, so the dialog header reads for
            // example "Lobby 3".
            String m = jsonObject.getString("Placename") + " " + jsonObject.getString("cFloorId");
            // Only the owner of a floor plan may delete it
            if (cEmailId.equals(jsonObject.getString("cEmail"))) {
                dialogToAlertUser(requireContext(), m, object, pos);
            } else {
                Toast.makeText(getContext(), "You cannot delete other users floor plan.", Toast.LENGTH_SHORT).show();
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    private void dialogToAlertUser(final Context context, String message, final JSONObject jsonObject, final int pos) {
        if (context != null) {
            // The row object is captured when the dialog opens and handed to SendDeleteRequest,
            // which removes that same object once the server replies.
            final JSONObject row = imageList.get(pos);
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            LayoutInflater li = LayoutInflater.from(context);
            View view = li.inflate(R.layout.indoor_folder_accept_layout, null);
            // Not cancelable, so only the cancel and submit buttons close it.
            alertDialogBuilder.setView(view).setCancelable(false);
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            
            TextView questionText = view.findViewById(R.id.indoor_question_textview);
            TextView dialogHeader = view.findViewById(R.id.dialog_header_label);
            TextView cancelButton = view.findViewById(R.id.dialog_cancel_btn);
            TextView submitButton = view.findViewById(R.id.dialog_submit_btn);
            
            
            dialogHeader.setText(message);
            
            cancelButton.setOnClickListener(view1 -> {
                Utils.showToastMessage(context, "Cancelled");
                alertDialog.cancel();
            });
            
            submitButton.setOnClickListener(view12 -> {
                // The dialog closes at once with a "Submitted" toast. It does not wait for the
                // server reply.
                new SendDeleteRequest(IndoorFloorPlanList.this, row).execute(jsonObject);
                Utils.showToastMessage(context, "Submitted");
                alertDialog.cancel();
            });
            
            questionText.setText("Are you sure you want to delete the " + message + " floor plan?");
        }
    }
    
    /**
     * Implemented by the host activity. It receives the JSON of the tapped floor plan.
     */
    public interface IndoorFloorPlanInterface {
        void sendData(JSONObject jsonObject);
    }
    
    /**
     * Posts the delete body off the main thread, then removes the captured row from the fragment's
     * imageList in onPostExecute.
     */
    private static class SendDeleteRequest extends AsyncTask<JSONObject, Void, String> {
        
        private final IndoorFloorPlanList indoorMapList;
        private final JSONObject row;
        
        SendDeleteRequest(IndoorFloorPlanList indoorFloorPlanList, JSONObject row) {
            this.indoorMapList = indoorFloorPlanList;
            this.row = row;
        }
        
        @Override
        protected String doInBackground(JSONObject... jsonObjects) {
            DefaultHttpClient defaultHttpClient = null;
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                // Connect and read timeouts are 10000 ms each, so a silent server fails after
                // about 10 seconds per phase.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                
                defaultHttpClient = new DefaultHttpClient(httpParameters);
                
                HttpPost httpPost = new HttpPost(url);
                
                StringEntity stringEntity = new StringEntity(jsonObjects[0].toString());
                
                // The delete request declares a JSON content type. The list request below sets
                // none.
                stringEntity.setContentType("application/json");
                
                httpPost.setEntity(stringEntity);
                
                HttpResponse response = FirebasePerfHttpClient.execute(defaultHttpClient, httpPost);
                
                // The reply body is returned as text. Any of the caught failures falls through to
                // the empty-string return below.
                return EntityUtils.toString(response.getEntity());
                
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (defaultHttpClient != null) {
                    // Shuts down the connection manager on every path, so each task's client frees
                    // its connections.
                    defaultHttpClient.getConnectionManager().shutdown();
                }
            }
            // An empty string is not null, so onPostExecute tries to parse it. new JSONObject("")
            // throws, and the failure toast is shown.
            return "";
        }
        
        @Override
        protected void onPostExecute(String jsonObject) {
            if (indoorMapList != null) {
                try {
                    if (jsonObject != null) {
                        // The reply must be a JSON object with a "message" string. The row is
                        // removed and the list refreshed before "message" is read, so a reply
                        // without it still removes the row but shows the failure toast.
                        JSONObject object = new JSONObject(jsonObject);
                        // Removes the row that was chosen for deletion, wherever it now is.
                        indoorMapList.imageList.remove(row);
                        indoorMapList.adapter.notifyDataSetChanged();
                        Utils.showToastMessage(indoorMapList.getActivity(), object.getString("message"));
                    } else {
                        Utils.showToastMessage(indoorMapList.getActivity(), "Failed to delete Floor Plan");
                    }
                } catch (JSONException e) {
                    Utils.showToastMessage(indoorMapList.getActivity(), "Failed to delete Floor Plan");
                    Log.d(TAG, "onPostExecute: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            super.onPostExecute(jsonObject);
        }
    }
    
    private static class GetImageListFromFolder extends AsyncTask<String, Void, String> {
        private final JSONObject jsonObject;
        private final IndoorFloorPlanList indoorFloorPlanList;
        
        /**
         * The request body is fixed at construction. The URL comes from execute.
         */
        public GetImageListFromFolder(IndoorFloorPlanList indoorFloorPlanList, JSONObject jsonObject) {
            this.indoorFloorPlanList = indoorFloorPlanList;
            this.jsonObject = jsonObject;
        }
        
        @Override
        protected String doInBackground(String... strings) {
            DefaultHttpClient defaultHttpClient = null;
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                
                defaultHttpClient = new DefaultHttpClient(httpParameters);
                
                HttpPost httpPost = new HttpPost(strings[0]);
                
                httpPost.setEntity(new StringEntity(jsonObject.toString()));
                
                HttpResponse response = FirebasePerfHttpClient.execute(defaultHttpClient, httpPost);
                
                return EntityUtils.toString(response.getEntity());
                
            } catch (UnsupportedEncodingException e) {
                // hideProgressBar posts to the main looper, so it can be called from this
                // background thread.
                hideProgressBar(indoorFloorPlanList);
                Log.d(TAG, "doInBackground: " + e.getMessage());
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                hideProgressBar(indoorFloorPlanList);
                Log.d(TAG, "doInBackground: " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                hideProgressBar(indoorFloorPlanList);
                Log.d(TAG, "doInBackground: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (defaultHttpClient != null) {
                    defaultHttpClient.getConnectionManager().shutdown();
                }
            }
            // null tells onPostExecute the request failed. It then hides the progress bar and
            // shows the load-error toast.
            return null;
        }
        
        @Override
        protected void onPostExecute(String jsonObject1) {
            super.onPostExecute(jsonObject1);
            if (jsonObject1 != null && indoorFloorPlanList != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonObject1);
                    // The reply must hold a JSON array under "message". An empty array means the
                    // folder has no floor plans, and the list is left empty.
                    JSONArray array = new JSONArray(jsonObject.getJSONArray("message").toString());
                    // The old rows are cleared and the adapter notified before the reply is
                    // checked, so an empty reply leaves an empty list on screen.
                    indoorFloorPlanList.imageList.clear();
                    indoorFloorPlanList.adapter.notifyDataSetChanged();
                    if (array.length() == 0) {
                        Utils.showToastMessage(indoorFloorPlanList.getContext(), "No floor plan found");
                    } else {
                        for (int i = 0; i < array.length(); i++) {
                            // Rows are appended to imageList, which was cleared above.
                            indoorFloorPlanList.imageList.add(array.getJSONObject(i));
                        }
                        indoorFloorPlanList.adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    Utils.showToastMessage(indoorFloorPlanList.getContext(), "Unable to load the List");
                    Log.d(TAG, "onPostExecute: " + e.getMessage());
                    e.printStackTrace();
                }
                // Runs after both a successful parse and a parse failure, so the progress bar
                // never stays up once a reply arrives.
                hideProgressBar(indoorFloorPlanList);
            } else {
                if (indoorFloorPlanList != null) {
                    hideProgressBar(indoorFloorPlanList);
                    Utils.showToastMessage(indoorFloorPlanList.getContext(), "Unable to load the List");
                }
            }
        }
        
        private void hideProgressBar(final IndoorFloorPlanList indoorFloorPlanList) {
            // Skipped when the activity is gone or destroyed, so the views of a closed screen are
            // not touched.
            if (indoorFloorPlanList != null && indoorFloorPlanList.getActivity() != null
                    && !indoorFloorPlanList.getActivity().isDestroyed()) {
                
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the progress bar and shows the list layout.
                        indoorFloorPlanList.linearProgressBar.setVisibility(View.GONE);
                        indoorFloorPlanList.linearLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
