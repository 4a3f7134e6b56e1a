/*
 * Base for tests that can be cancelled: abort logs a warning and sets a volatile flag that run
 * implementations can read.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.httpwebtest

import uk.co.talridor.rantcell.freeapppro.common.Log

abstract class AbstractTest {

    @Volatile
    open var isAborted: Boolean = false

    abstract fun run()

    open fun abort() {
        Log.w("Aborting test...")
        isAborted = true
    }

}
