/*
 * Forwards checkbox state changes to the static NewCampaignActivity.setListenersLambda. It passes
 * the activity, view, dialog and two checkbox/text-field pairs captured at construction, along
 * with the toggled button and its new state. What the change does is decided entirely in that
 * static method.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public final class CampaignCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final NewCampaignActivity activity;
    public final View view ;
    public final EditText editText;
    public final AlertDialog dialog;
    public final CheckBox checkBox;
    public final EditText secondEditText;
    public final CheckBox secondCheckBox;


    /**
     * Argument order differs from field order: the first checkbox comes before its text field, and
     * the second checkbox arrives as second before secondEditText.
     */
    public CampaignCheckedChangeListener(NewCampaignActivity activity, View view, CheckBox checkBox, EditText editText, AlertDialog dialog, CheckBox second, EditText secondEditText) {
        this.activity = activity;
        this.view = view;
        this.checkBox = checkBox;
        this.editText = editText;
        this.dialog = dialog;
        this.secondCheckBox = second;
        this.secondEditText = secondEditText;
    }

    @Override
    public final void onCheckedChanged(CompoundButton b, boolean isCked) {
        NewCampaignActivity.setListenersLambda(this.activity, this.view, this.checkBox, this.editText, this.dialog, this.secondCheckBox, this.secondEditText, b, isCked);
    }
}
