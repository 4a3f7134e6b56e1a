/*
 * Keeps one shared wrapper around the in_state preferences file, with paired insert and get
 * methods for ints, strings and string sets. The preferences object and its editor sit in static
 * fields, so every instance reads and writes through the same pair, and each insert commits at
 * once. As an Application subclass it also watches the process lifecycle and logs when the app
 * goes to the background or comes back.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SessionManagement extends Application implements LifecycleObserver {

    public static SharedPreferences pref;
    public static String PREF_NAME = "in_state";
    static SharedPreferences.Editor editor;
    /**
     * 0 is the value of Context.MODE_PRIVATE, so the file is private to this app.
     */
    static int PRIVATE_MODE = 0;
    private static SessionManagement sessionManagement;
    Context context;

    /**
     * The single instance is made once, from the application context. pref and editor are fetched
     * again on every call, but the fixed file name means they reach the same stored data.
     */
    public static SessionManagement getSessionManagement(Context context) {
        if (sessionManagement == null) {
            sessionManagement = new SessionManagement(context.getApplicationContext());
        }
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
        return sessionManagement;
    }

    /**
     * Each new instance resets the static pref and editor shared by all instances.
     */
    public SessionManagement(Context contexts) {
        context = contexts;
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void insertserverorclient(int inData) {
        // commit writes synchronously, so the value is stored when this returns; its success
        // result is ignored, as in every insert method here.
        editor.putInt("serverorclient", inData);
        editor.commit();
    }

    public int getserverorclient() {
        return pref.getInt("serverorclient", 0);
    }

    public void insertalarm(String inData) {
        editor.putString("alarm123", inData);
        editor.commit();
    }

    public String getalarm() {
        return pref.getString("alarm123", "0");
    }

    public void insertalarmfirst(int inData) {
        editor.putInt("alarm123first", inData);
        editor.commit();
    }

    public int getalarmfirst() {
        return pref.getInt("alarm123first", 0);
    }

    public void insertForceUpload(String inData) {
        editor.putString("FUon", inData);
        editor.commit();
    }

    public String getForceUpload() {
        return pref.getString("FUon", "0");
    }

    public void insertSynctable(int inData) {
        editor.putInt("Synctable", inData);
        editor.commit();
    }

    public int getSynctable() {
        return pref.getInt("Synctable", 0);
    }

    public void insertchannel1phone(ArrayList<String> inData) {
        // Stored as a set, so duplicates and order are lost: [a, b, a] comes back as {a, b}.
        Set<String> set = new HashSet<String>(inData);
        editor.putStringSet("channel1phone", set);
        editor.commit();
    }

    public Set<String> getchannel1phone() {
        // With nothing stored this returns a one-element set holding the empty string, not an
        // empty set. SharedPreferences requires that the returned set not be modified.
        Set<String> s = pref.getStringSet("channel1phone", Collections.singleton(""));
        return s;
    }

    public void insertchannel1sms(ArrayList<String> inData) {
        Set<String> set = new HashSet<String>(inData);
        editor.putStringSet("channel1sms", set);
        editor.commit();
    }

    public Set<String> getchannel1sms() {
        Set<String> s = pref.getStringSet("channel1sms", Collections.singleton(""));
        return s;
    }

    public void insertc1s(String inData) {
        editor.putString("c1s", inData);
        editor.commit();
    }

    public String getc1s() {
        return pref.getString("c1s", "");
    }

    public void insertc2s(String inData) {
        editor.putString("c2s", inData);
        editor.commit();
    }

    public String getc2s() {
        return pref.getString("c2s", "");
    }


    public void insertc3s(String inData) {
        editor.putString("c3s", inData);
        editor.commit();
    }

    public String getc3s() {
        return pref.getString("c3s", "");
    }


    public void insertc4s(String inData) {
        editor.putString("c4s", inData);
        editor.commit();
    }

    public String getc4s() {
        return pref.getString("c4s", "");
    }


    public void insertSR2socket(String inData) {
        editor.putString("sr2socket", inData);
        editor.commit();
    }

    public BluetoothSocket getSR2socket() {
        Gson gson = new Gson();

        // If nothing is stored, the empty-string default makes Gson's fromJson return null.
        BluetoothSocket obj = gson.fromJson(pref.getString("sr2socket", ""), BluetoothSocket.class);

        return (obj != null) ? obj : null;

    }

    public void insertDBnames(ArrayList<String> inData) {
        Set<String> set = new HashSet<String>(inData);
        editor.putStringSet("DBnames", set);
        editor.commit();
    }

    public Set<String> getDBnames() {
        Set<String> s = pref.getStringSet("DBnames", Collections.singleton(""));
        return s;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP after
        // the last one stops.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        Log.d("Awww", "App in background");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        Log.d("Yeeey", "App in foreground");
    }
}
