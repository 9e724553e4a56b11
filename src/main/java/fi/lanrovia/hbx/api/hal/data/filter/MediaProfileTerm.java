/*
 * Profile terms, one constant per kind of media. Each gives type "profile" and a lowercase value;
 * VIDEO_ON_DEMAND is sent as "vod" and CONTENT_PROVIDER as "provider".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum MediaProfileTerm implements Term {
    CHANNEL("channel"),
    PROGRAM("program"),
    RECORDING("recording"),
    VIDEO_ON_DEMAND("vod"),
    CATEGORY("category"),
    CONTENT_PROVIDER("provider");

    private final String term;

    MediaProfileTerm(String term) {
        this.term = term;
    }

    @Override
    public String getType() {
        return "profile";
    }

    @Override
    public String getTerm() {
        return term;
    }
}
