package uk.co.talridor.rantcell.freeapppro.common.inappbilling.util;

/**
 * Outcome of an in-app billing operation: its response code and message. IabException carries one
 * and takes its message from it.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
