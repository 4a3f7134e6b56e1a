/*
 * Base for a test whose abort only raises a flag that isAborted reports.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import uk.co.talridor.rantcell.freeapppro.common.Log;

public abstract class AbstractTest {

    /**
     * Volatile, so a flag set by abort on one thread is seen by the thread in run.
     */
    private volatile boolean mAbortRequested = false;


    public abstract void run();

    public void abort() {
        Log.w("Aborting test...");
        mAbortRequested = true;
    }


    public boolean isAborted() {
        return mAbortRequested;
    }

}
