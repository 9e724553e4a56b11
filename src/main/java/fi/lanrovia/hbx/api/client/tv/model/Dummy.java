package fi.lanrovia.hbx.api.client.tv.model;

/**
 * Placeholder card item shown while a page loads.
 */
public class Dummy {
    private final String reason;

    public Dummy(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
