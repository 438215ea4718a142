/*
 * Holds the URL of one callback, while each subclass supplies the JSON body through toJson.
 */
package upm.smsplatform.mobius.shortlink.services.callback;

/**
 * One JSON body that CallbackService POSTs to its URL.
 */
public abstract class CallbackServiceTask {

    private final String url;

    public CallbackServiceTask(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public abstract String toJson();

    @Override
    public String toString() {
        return "CallbackServiceTask{" +
                "url='" + url + '\'' +
                '}';
    }
}
