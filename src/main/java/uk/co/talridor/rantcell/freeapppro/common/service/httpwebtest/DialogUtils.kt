/*
 * Helpers for dialog forms. They enable the positive button only when every required text field is
 * non-empty, show or hide two stream-resolution views, and test whether a URL lacks a YouTube
 * video-id prefix.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.httpwebtest

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import java.util.regex.Pattern
import uk.co.talridor.rantcell.freeapppro.common.R

object DialogUtils {
    /**
     * Reads the EditTexts under the dialog's custom view, so that view must exist when this is
     * called.
     */
    fun changeOkButtonEnabled(d: AlertDialog) {
        val v = d.findViewById<View>(android.R.id.custom)
        val textList = getEditTexts(v)
        var isValid = true
        for (text in textList) {
            // Any empty field blocks the button, except the one with id password_edit, which may
            // stay blank. The first blank required field ends the scan.
            if (text.text.toString() == "" && text.id != R.id.password_edit) {
                isValid = false
                break
            }
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = isValid
    }

    fun changeOkButtonDisabled(d: AlertDialog) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
    }

    /**
     * Takes the view's touchable descendants and removes every view that is not an EditText from
     * that list in place, so only EditTexts remain.
     */
    private fun getEditTexts(v: View): ArrayList<EditText> {
        val list: ArrayList<View> = v.touchables
        val it: MutableIterator<View> = list.iterator()
        while (it.hasNext()) {
            val o = it.next()
            if (o !is EditText) it.remove()
        }
        return list as ArrayList<EditText>
    }

    /**
     * Shows both stream resolution views when b is true, and sets them to GONE, dropping them from
     * layout, otherwise.
     */
    fun StreamResFields(root: View, b: Boolean) {
        if (b) {
            root.findViewById<View>(R.id.stream_url_resolution).visibility = View.VISIBLE
            root.findViewById<View>(R.id.stream_resolution).visibility = View.VISIBLE
        } else {
            root.findViewById<View>(R.id.stream_url_resolution).visibility = View.GONE
            root.findViewById<View>(R.id.stream_resolution).visibility = View.GONE
        }
    }

    /**
     * Returns false when youtu.be/, watch?v= or embed/ appears in the URL, and true otherwise. The
     * id part may match zero characters, so the prefix alone decides; for example, "watch?v=" with
     * nothing after it still gives false.
     */
    fun IsNonYouTube(youTubeUrl: String?): Boolean {
        val pattern = "(?<=youtu.be/|watch\\?v=|embed\\/)[^#\\&\\?]*"
        val compiledPattern = Pattern.compile(pattern)
        val matcher = compiledPattern.matcher(youTubeUrl)
        return !matcher.find()
    }
}
