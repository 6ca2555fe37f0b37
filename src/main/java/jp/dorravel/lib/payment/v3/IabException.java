/*
 * Checked exception that carries an IabResult; the constructors taking a code and message first
 * build the IabResult from them.
 */
package jp.dorravel.lib.payment.v3;

/**
 * IABに利用する例外クラス
 *
 */
public class IabException extends Exception {
    private static final long serialVersionUID = 6610758660728687967L;
    private IabResult mResult;

    /**
     * No message is passed to the superclass here, so getMessage on this exception returns null;
     * the constructors with a cause pass r.getMessage() instead.
     */
    public IabException(IabResult r) {
        mResult = r;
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

    /**
     * IABResult
     */
    public IabResult getResult() {
        return mResult;
    }
}
