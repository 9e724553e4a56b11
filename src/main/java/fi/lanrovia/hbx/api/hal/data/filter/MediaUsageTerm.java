/*
 * Usage terms with type "usage" and the value "channel" or "vod", fixed per constant.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum MediaUsageTerm implements Term {
    CHANNEL("channel"),
    VOD("vod");

    private final String term;

    MediaUsageTerm(String term) {
        this.term = term;
    }

    @Override
    public String getType() {
        return "usage";
    }

    @Override
    public String getTerm() {
        return term;
    }
}
