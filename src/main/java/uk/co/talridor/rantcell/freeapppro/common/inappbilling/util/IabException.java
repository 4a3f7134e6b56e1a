/*
 * Wraps an IabResult in a checked exception whose message is the result's message. Every
 * constructor funnels into the (IabResult, Exception) one, so mResult is always set, and a null
 * cause chains nothing.
 */
package uk.co.talridor.rantcell.freeapppro.common.inappbilling.util;

public class IabException extends Exception {
	private static final long serialVersionUID = -8071795621462673364L;
	IabResult mResult;
	boolean mIsBound=false;


	public IabException(IabResult r) {
        this(r, null);
    }
	public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult (and status code) that led to this exception. */
    public IabResult getResult() { return mResult; }
}
