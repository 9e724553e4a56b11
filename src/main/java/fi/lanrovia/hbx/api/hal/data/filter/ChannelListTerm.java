/*
 * Channel-list terms with type "channel-list" and the value "personal" or "listed", fixed per
 * constant.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum ChannelListTerm implements Term {
    PERSONAL("personal"),
    LISTED("listed");

    private final String term;

    ChannelListTerm(String term) {
        this.term = term;
    }

    @Override
    public String getType() {
        return "channel-list";
    }

    @Override
    public String getTerm() {
        return term;
    }
}
