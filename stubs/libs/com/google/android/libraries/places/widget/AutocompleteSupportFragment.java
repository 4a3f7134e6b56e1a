/*
 * Stand-in for the Places SDK's com.google.android.libraries.places.widget.AutocompleteSupportFragment (the
 * served versions lack this API). With no Places service to search, it is a plain text field: on the
 * keyboard's search action the text becomes a Place, "name lat,lng" giving the name and the coordinates
 * (when LAT_LNG was asked for); a name alone has no coordinates. Written from this app's calls.
 */
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutocompleteSupportFragment extends Fragment {
    private static final Pattern LAT_LNG = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*$");
    private List<Place.Field> mFields = Collections.emptyList();
    private PlaceSelectionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText text = new EditText(inflater.getContext());
        text.setSingleLine();
        text.setHint(android.R.string.search_go);
        text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        text.setOnEditorActionListener((v, actionId, event) -> {
            select(v.getText().toString().trim());
            return true;
        });
        return text;
    }

    public void setPlaceFields(List<Place.Field> fields) {
        mFields = fields;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        mListener = listener;
    }

    private void select(String text) {
        if (mListener == null || text.isEmpty()) return;
        Matcher m = LAT_LNG.matcher(text);
        if (!m.find()) {
            mListener.onPlaceSelected(new Place(text, null));
            return;
        }
        LatLng latLng = mFields.contains(Place.Field.LAT_LNG)
                ? new LatLng(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))) : null;
        mListener.onPlaceSelected(new Place(text.substring(0, m.start()).trim(), latLng));
    }
}
