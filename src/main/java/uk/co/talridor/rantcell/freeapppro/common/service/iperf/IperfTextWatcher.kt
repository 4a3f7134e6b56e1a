/*
 * Enables or disables a dialog's OK button from its URL, port, duration and UDP bandwidth fields
 * whenever watched text changes. afterTextChanged passes the views given to the constructor to
 * validateTheField. That method first calls checkIfAllIperfFieldIsFilled, which sets the button
 * state itself and returns whether the shared fields passed. Only when they pass, UDP is selected
 * and the bandwidth text is present does the bandwidth range override that state. The watcher
 * keeps no state besides the views it was built with.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.iperf

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatEditText
import uk.co.talridor.rantcell.freeapppro.common.R
import uk.co.talridor.rantcell.freeapppro.common.service.httpwebtest.DialogUtils

class IperfTextWatcher (
    var dialog: AlertDialog,
    var iperfDuration : AppCompatEditText,
    var iperfUrl : AppCompatEditText,
    var iperfUdpBand : AppCompatEditText,
    var iperfUdpChecked : RadioGroup,
    var iperfport : AppCompatEditText
) : TextWatcher {
    companion object{
        /**
         * min and max are exclusive bounds on the duration, so only 10 through 19 pass.
         */
        private const val min = 9
        private const val max = 20
        /**
         * bandMin and bandMax are exclusive bounds on the UDP bandwidth, so only 1 through 10240
         * pass.
         */
        private const val bandMin = 0
        private const val bandMax = 10241

        @JvmStatic
        fun validateTheField(iperfUrl: AppCompatEditText?, iperfDuration: AppCompatEditText?, iperfUdpBand: AppCompatEditText?, iperfUdpChecked: RadioGroup?, dialog: AlertDialog?, iperfport: AppCompatEditText?) {
            // If any view is null, the method returns without changing the button.
            if (iperfUrl == null || iperfDuration == null || iperfUdpBand == null || iperfUdpChecked == null || dialog == null || iperfport == null) {
                return
            }
            if (!checkIfAllIperfFieldIsFilled(iperfUrl,iperfDuration,dialog,iperfport)) {
                DialogUtils.changeOkButtonDisabled(dialog)
                return
            }
            // For UDP, the bandwidth entry must also lie within range
            val editable1 = iperfUdpBand.text
            if (iperfUdpChecked.checkedRadioButtonId == R.id.radio_udp ) {
                if (editable1?.isNotEmpty() == true) {
                    // toIntOrNull() gives null for text that is not a whole number in Int range, such as
                    // "99999999999", which disables OK.
                    val iperfBand = editable1.toString().toIntOrNull()
                    // For example, 10240 enables OK, while 0 and 10241 disable it.
                    if (iperfBand != null && iperfBand > bandMin && iperfBand < bandMax) {
                        DialogUtils.changeOkButtonEnabled(dialog)
                        return
                    } else {
                        DialogUtils.changeOkButtonDisabled(dialog)
                        return
                    }
                }
            }
        }

        private fun checkIfAllIperfFieldIsFilled(iperfUrl: AppCompatEditText, iperfDuration: AppCompatEditText, dialog: AlertDialog, iperfport: AppCompatEditText) : Boolean{
            val editable = iperfUrl.text
            val editable2 = iperfDuration.text

            // The URL must be non-empty, and the port text must be non-null and at most five
            // characters long.
            if (editable == null || editable.isEmpty() || iperfport.text == null || iperfport.text!!.length >5) {
                DialogUtils.changeOkButtonDisabled(dialog)
                return false
            }

            if (editable2?.isNotEmpty() == true) {
                // The same toIntOrNull() limit applies here; for example "15" enables OK, while "9" and
                // "20" disable it.
                val iperfDuration1 = editable2.toString().toIntOrNull()
                if (iperfDuration1 != null && iperfDuration1 > min && iperfDuration1< max) {
                    DialogUtils.changeOkButtonEnabled(dialog)
                    return true
                }
                DialogUtils.changeOkButtonDisabled(dialog)
                return false
            }

            // An empty duration field disables OK and fails the check.
            DialogUtils.changeOkButtonDisabled(dialog)
            return false
        }
    }
    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }

    /**
     * Each edit revalidates every field, not just the one edited; the other two callbacks do
     * nothing.
     */
    override fun afterTextChanged(editable: Editable) {
        validateTheField(
            iperfUrl = iperfUrl,
            iperfDuration = iperfDuration,
            iperfUdpBand = iperfUdpBand,
            iperfUdpChecked = iperfUdpChecked,
            dialog = dialog,
            iperfport = iperfport
        )
    }
}
