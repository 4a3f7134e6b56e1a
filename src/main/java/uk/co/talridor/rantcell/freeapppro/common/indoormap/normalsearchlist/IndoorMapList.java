/*
 * Searches a server for indoor floor plans, lists the matches, and lets the user open or delete
 * them. A query string of fields joined by "&" arrives as an argument. On view creation it picks a
 * request type, posts JSON to one endpoint and fills imageList with rows the user owns or that are
 * marked shared. The adapter reads that same list. Taps forward a row to the host activity, which
 * must implement OnFragmentInteractionListener. Long presses on the user's own rows open a
 * confirmation dialog and then post a delete request, which removes the row once the server
 * replies with JSON.
 */
package uk.co.talridor.rantcell.freeapppro.common.indoormap.normalsearchlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * A fragment listing the indoor floor plans found by a search.
 */
public class IndoorMapList extends Fragment {

    private static final String TAG = "IndoorMapList";
    private static final String FLOOR_NAME = "floor_name";
    /**
     * Static, set from shared preferences each time a search starts, and read by both the delete
     * owner check and the result filter.
     */
    private static String Email;
    IndoorFloorImageSearchListAdapter adapter;
    /**
     * Read once when the class loads, so a later change to the url_address preference does not
     * reach url until the process restarts.
     */
    static String server_address = ApplicationSettings.getPref("url_address", null);
    /**
     * The single endpoint for both search and delete; the flag keys in each JSON body, such as
     * fetchByUserEmail or deleteFloorPlan, tell the server which operation is meant.
     */
    private static final String url = server_address + "/service/indoormap";
    private String mFloorSearchName;
    /**
     * The query split on "&"; null when no query was given, which also turns off long-press
     * delete.
     */
    private String[] searchType;
    /**
     * Shared with the adapter and changed only by the two tasks' onPostExecute methods, so it is
     * touched only on the main thread.
     */
    private final List<JSONObject> imageList = new ArrayList<>();
    private LinearLayout linearProgressBar, linearLayout;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public IndoorMapList() {
    }

    @SuppressWarnings("unused")
    public static IndoorMapList newInstance(String queryText) {
        IndoorMapList fragment = new IndoorMapList();
        Bundle args = new Bundle();
        args.putString(FLOOR_NAME, queryText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFloorSearchName = getArguments().getString(FLOOR_NAME);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_indoor_floor_plan_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        linearProgressBar = view.findViewById(R.id.linear_layout_progress_bar);
        linearLayout = view.findViewById(R.id.folder_list_layout);
        // The search task starts before the adapter is assigned, but its onPostExecute is posted
        // to the main thread and so runs only after this method returns and adapter is set.
        searchType = getImageListFromServer();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter = new IndoorFloorImageSearchListAdapter(imageList, this));
    }

    /**
     * Builds a delete request from the row at the given position, but only for a user's own floor
     * plans and only when the search did not end with a "StartTest" token.
     */
    protected void deleteImageFromServer(int position) {
        Log.d(TAG, "deleteImageFromServer: " + position);
        if (searchType != null && !searchType[searchType.length - 1].equals("StartTest")) {
            JSONObject deleteObject = new JSONObject();
            try {
                JSONObject object = imageList.get(position);
                // The server expects different key names from those in the row, so each field is
                // copied under its request key, for example Placename to placeName and LATITUDE to
                // cLat.
                deleteObject.put("placeName", object.getString("Placename"));
                deleteObject.put("cFloorId", object.getString("cFloorId"));
                deleteObject.put("cLat", object.getString("LATITUDE"));
                deleteObject.put("cLong", object.getString("LONGITUDE"));
                deleteObject.put("cImage", object.getString("cImage"));
                deleteObject.put("cEmail", object.getString("cEmail"));
                // cFolderName is optional and is sent only when the row holds a non-null value for
                // it.
                if (!object.isNull("cFolderName")) {
                    deleteObject.put("cFolderName", object.getString("cFolderName"));
                }
                deleteObject.put("deleteFloorPlan", "true");
                String dialogHeader = object.getString("Placename") + " " + object.getString("cFloorId");
                // Only the owner may delete, judged by comparing the stored preference email with
                // the row's cEmail.
                if (Email.equals(object.getString("cEmail"))) {
                    dialogToAlertUser(requireContext(), dialogHeader, deleteObject, object);
                } else {
                    Utils.showToastMessage(getContext(), "You cannot delete other users floor plan.");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a confirmation dialog titled with the place and floor. Cancel only closes it, while
     * submit starts the delete task with both the request body and the original row, so the row
     * can later be removed from the list.
     */
    private void dialogToAlertUser(Context context, String editTextValue, JSONObject deleteObject, JSONObject row) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.indoor_folder_accept_layout, null);
            // Not cancelable, so the back key and outside taps do not close it and one of the two
            // buttons must be pressed.
            builder.setView(view).setCancelable(false);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            TextView textMessage = view.findViewById(R.id.indoor_question_textview);
            String message = "Are you sure you want to delete the " + editTextValue + " floor plan?";
            textMessage.setText(message);
            TextView floorPlanNameTextView = view.findViewById(R.id.dialog_header_label);
            floorPlanNameTextView.setText(editTextValue);
            TextView buttonCancel = view.findViewById(R.id.dialog_cancel_btn);
            TextView buttonSubmit = view.findViewById(R.id.dialog_submit_btn);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.showToastMessage(context, "Cancelled");
                    alertDialog.cancel();
                }
            });
            buttonSubmit.setOnClickListener(v -> {
                // An AsyncTask can run only once, so each submit builds a new task.
                SendDeleteRequest sendDeleteRequest = new SendDeleteRequest(this, row);
                sendDeleteRequest.execute(deleteObject);
                Utils.showToastMessage(context, "Submitted");
                alertDialog.cancel();
            });
        }
    }

    /**
     * Posts one delete request in the background and, on a JSON reply, removes the deleted row
     * from the fragment's list and shows the server's message.
     */
    private static class SendDeleteRequest extends AsyncTask<JSONObject, Void, String> {
        private final IndoorMapList indoorMapList;
        private final JSONObject row;


        SendDeleteRequest(IndoorMapList indoorMapList, JSONObject row) {
            this.indoorMapList = indoorMapList;
            this.row = row;
        }

        @Override
        protected String doInBackground(JSONObject... objects) {
            // Declared outside the try block so the finally block can shut it down; it stays null
            // if building the parameters or the client fails.
            DefaultHttpClient client = null;
            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Connect and read timeouts are both 10000 ms, so an unreachable server fails
                // after about ten seconds for each phase.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        timeoutConnection);
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                client = new DefaultHttpClient(httpParameters);
                HttpPost postRequest = new HttpPost(url);
                // The request body is the JSON text of the first argument sent as
                // application/json; any arguments after the first are ignored.
                StringEntity input = new StringEntity(objects[0].toString());
                input.setContentType("application/json");
                postRequest.setEntity(input);
                HttpResponse response = FirebasePerfHttpClient.execute(client, postRequest);
                return EntityUtils.toString(response.getEntity());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
            // Reached only after one of the exceptions above, since a successful call returns the
            // response body earlier.
            return "";
        }

        @Override
        protected void onPostExecute(String message) {
            if (indoorMapList != null) {
                try {
                    if (message != null) {
                        JSONObject jsonObject = new JSONObject(message);
                        // Removes the same row object that was long-pressed, rather than an index,
                        // so earlier list changes do not shift which row goes.
                        indoorMapList.imageList.remove(row);
                        indoorMapList.adapter.notifyDataSetChanged();
                        Utils.showToastMessage(indoorMapList.getActivity(), jsonObject.getString("message"));
                    } else {
                        Utils.showToastMessage(indoorMapList.getActivity(), "Failed to delete Floor Plan");
                    }
                } catch (JSONException e) {
                    // A reply that does not parse as JSON, or has no message key, ends here and
                    // the row stays in the list.
                    Utils.showToastMessage(indoorMapList.getActivity(), "Failed to delete Floor Plan");
                    Log.d(TAG, "onPostExecute: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            super.onPostExecute(message);
        }
    }

    /**
     * Saves the user's email, splits the query and starts one search task whose body depends on
     * the first token. It returns the split tokens, or null when there is no query or it has an
     * unknown first token, in which case no request is sent.
     */
    private String[] getImageListFromServer() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        Email = preferences.getString("Email", null);
        String[] searchName = null;
        if (mFloorSearchName != null) {
            // For "Range&51.5&-0.1" this gives ["Range", "51.5", "-0.1"]; the value tokens are
            // read by index, so each type needs enough tokens after its keyword.
            searchName = mFloorSearchName.split("&");
            switch (searchName[0]) {
                case "UserName":
                    JSONObject userProfileObject = new JSONObject();
                    try {
                        userProfileObject.put("cEmail", searchName[1]);
                        userProfileObject.put("fetchByUserEmail", "true");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    getDetailsFromServer detailsFromServer = new getDetailsFromServer(this);
                    detailsFromServer.execute(userProfileObject);
                    break;
                case "Name":
                    JSONObject placeNameObject = new JSONObject();
                    try {
                        placeNameObject.put("placeName", searchName[1]);
                        placeNameObject.put("getDataByPlaceName", "true");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    getDetailsFromServer nameDetailsFromServer = new getDetailsFromServer(this);
                    nameDetailsFromServer.execute(placeNameObject);
                    break;
                // Range sends both coordinates with fetchByExactLatLng, so it asks for an exact
                // point match, not an area.
                case "Range":
                    JSONObject latObject = new JSONObject();
                    try {
                        latObject.put("cLat", searchName[1]);
                        latObject.put("cLong", searchName[2]);
                        latObject.put("fetchByExactLatLng", "true");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    getDetailsFromServer rangeDetailsFromServer = new getDetailsFromServer(this);
                    rangeDetailsFromServer.execute(latObject);
                    break;
            }
        }
        return searchName;
    }

    /**
     * Runs one search request in the background and then rebuilds imageList from the reply's
     * message array, keeping only the rows the user may see.
     */
    private static class getDetailsFromServer extends AsyncTask<JSONObject, Void, String> {

        private final IndoorMapList indoorMapList;

        public getDetailsFromServer(IndoorMapList indoorMapList) {
            this.indoorMapList = indoorMapList;
        }

        @Override
        protected String doInBackground(JSONObject... objects) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);
            try {
                HttpPost postRequest = new HttpPost(url);
                StringEntity input = new StringEntity(objects[0].toString());
                input.setContentType("application/json");
                postRequest.setEntity(input);
                HttpResponse response = FirebasePerfHttpClient.execute(client, postRequest);
                return EntityUtils.toString(response.getEntity());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Shuts the client down on success and on failure, after the response body has
                // already been read into a string.
                client.getConnectionManager().shutdown();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                // The reply must be a JSON object whose message key holds an array; anything else
                // goes to the catch block, which reports failure and leaves the screen.
                JSONObject responseJsonObject = new JSONObject(response);
                JSONArray responseJsonArray = responseJsonObject.getJSONArray("message");

                // Skips all UI work when the fragment is no longer attached, since requireActivity
                // would throw once it is detached.
                if (indoorMapList != null && indoorMapList.isAdded()) {
                    // Clears old results first, so repeated searches do not pile up rows.
                    indoorMapList.imageList.clear();
                    indoorMapList.adapter.notifyDataSetChanged();
                    if (responseJsonArray.length() == 0) {
                        Utils.showToastMessage(indoorMapList.getActivity(), "No Floor plans Found");
                        indoorMapList.requireActivity().onBackPressed();
                    } else {
                        for (int i = 0; i < responseJsonArray.length(); i++) {
                            JSONObject object = responseJsonArray.getJSONObject(i);
                            // A row is kept if the user owns it or its cPrivacy is "Yes". With
                            // three rows, one owned and two from others of which one is "Yes", two
                            // rows are shown.
                            if (Email.equals(object.getString("cEmail"))) {
                                indoorMapList.imageList.add(object);
                            } else {
                                if (object.getString("cPrivacy").equals("Yes")) {
                                    indoorMapList.imageList.add(object);
                                }
                            }
                        }
                    }
                    // Covers the case where the server found rows but the filter kept none; an
                    // empty reply already left the screen in the branch above.
                    if (responseJsonArray.length() != 0 && indoorMapList.imageList.size() == 0) {
                        Utils.showToastMessage(indoorMapList.getContext(), "No Floor plans found.");
                        indoorMapList.requireActivity().onBackPressed();
                    } else {
                        indoorMapList.adapter.notifyDataSetChanged();
                    }
                    // The progress view is hidden only after the list is filled, so the list
                    // layout never shows half-built results.
                    hideProgressBar(indoorMapList);
                }
            } catch (JSONException e) {
                if (indoorMapList != null && indoorMapList.isAdded()) {
                    hideProgressBar(indoorMapList);
                    Utils.showToastMessage(indoorMapList.getActivity(), "Failed to load floor List, Please try again...");
                    indoorMapList.requireActivity().onBackPressed();
                }
                e.printStackTrace();
            }
            super.onPostExecute(response);
        }

        /**
         * Swaps the progress layout for the list layout; both views come from onViewCreated.
         */
        private void hideProgressBar(IndoorMapList indoorMapList) {
            if (indoorMapList != null) {
                indoorMapList.linearProgressBar.setVisibility(View.GONE);
                indoorMapList.linearLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Set in onAttach and cleared in onDetach, so taps after detaching are quietly dropped.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * Called by the adapter when a row is tapped; it forwards the row object to the host activity.
     */
    public void sendImage(JSONObject jsonObject) {
        if (mListener != null) {
            mListener.onFragmentInteraction(jsonObject);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails straight away
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Gets the full JSON row of the floor plan the user tapped.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(JSONObject jsonObject);

    }
}
