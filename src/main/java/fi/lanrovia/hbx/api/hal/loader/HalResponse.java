package fi.lanrovia.hbx.api.hal.loader;

import com.google.common.base.Optional;

/**
 * The outcome of a HalRequest: the transformed body, if any, and the HTTP status of the last step.
 */
public class HalResponse {
    private final Optional<Object> body;
    private final int responseCode;

    public HalResponse(Object body, int responseCode) {
        this.body = Optional.fromNullable(body);
        this.responseCode = responseCode;
    }

    public Optional<Object> getBody() {
        return body;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
