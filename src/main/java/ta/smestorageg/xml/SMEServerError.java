package ta.smestorageg.xml;

/**
 * Error returned from the server
 */
public class SMEServerError extends Exception {

    private String mURL;
    private String mStatus;

    /**
     * @param msg error message
     */
    public SMEServerError (String msg) {
        super(msg);
    }

    /**
     * Keeps the status text and URL with the message; the one-argument constructor leaves both
     * null.
     */
    public SMEServerError (String msg, String stattus, String url) {
        super(msg);
        mURL = url;
        mStatus = stattus;
    }

    /**
     * @return url which produced the error
     */
    public String getUrl () {
        return mURL;
    }

    /**
     * @param url the url
     */
    public void setUrl (String url) {
        mURL = url;
    }

    /**
     * @return status text
     */
    public String getStatus () {
        return mStatus;
    }

    /**
     * @param status status text
     */
    public void setStatus (String status) {
        mStatus = status;
    }

}
