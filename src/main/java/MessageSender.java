/**
 * Posts the tracker's JSON to the tracking address from the server config and hands each finished
 * reply back to the tracker. A refused post reports its HTTP status as the response.
 */
public final class MessageSender {
    public EventTracker tracker;
    public String etsApi;
    private final RequestSender request = new RequestSender();

    public final void send(boolean packageIdRequest, String json) {
        // etsApi must be set before the first send; the endpoint path is appended to it.
        request.connectPost(etsApi + (packageIdRequest ? "/package_id" : "/events"), json);
    }

    public final void poll() {
        if (!request.busy) {
            boolean ok = request.response != null;
            // On failure the status code goes out as text, so the tracker must check ok before
            // parsing.
            tracker.onResponse(ok ? request.response : "" + request.responseCode, ok);
        }
    }
}
