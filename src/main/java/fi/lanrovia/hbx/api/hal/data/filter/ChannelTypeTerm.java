/*
 * Fixed channel-type term; its only constant, TV, gives type "channel-type" and value "tv".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum ChannelTypeTerm implements Term {
    TV("tv");

    private final String term;

    ChannelTypeTerm(String term) {
        this.term = term;
    }

    @Override
    public String getType() {
        return "channel-type";
    }

    @Override
    public String getTerm() {
        return term;
    }
}
