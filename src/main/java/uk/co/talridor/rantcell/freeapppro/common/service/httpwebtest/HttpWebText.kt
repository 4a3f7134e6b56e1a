/*
 * Watches a text field in a dialog. After each edit, an empty field disables the OK button at
 * once, while a non-empty field triggers DialogUtils' check of every field in the dialog.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.httpwebtest

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher

class HttpWebText(private val mDialog: AlertDialog) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        if (s.length > 0) DialogUtils.changeOkButtonEnabled(mDialog) else DialogUtils.changeOkButtonDisabled(
            mDialog
        )
    }
}
