package uk.co.talridor.rantcell.freeapppro.common.servercommunication;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Holds the target url and payload for one background POST; every call returns the string "null"
 * whatever the result.
 */
public class SendConfigToServer extends AsyncTask<String, Void, String> {

    private String url;
    private JSONObject json;

    /**
     * Returns a new SendConfigToServer object with the specified url and json object.
     *
     * @param URL  the url endpoint for the server
     * @param json the json container
     */
    public SendConfigToServer(String URL, JSONObject json) {
        this.url = URL;
        this.json = json;
    }

    @Override
    protected String doInBackground(String... arg0) {
        // The request is built but never executed, so the json payload is not sent.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        return "null";
    }

    public void writeToFile(String string, Context context) {}
}
