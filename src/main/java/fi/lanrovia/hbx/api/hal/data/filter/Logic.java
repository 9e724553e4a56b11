/*
 * Query logic keywords; toString returns the keyword, so string concatenation yields, for example,
 * "must-not".
 */
package fi.lanrovia.hbx.api.hal.data.filter;

public enum Logic {
    MUST("must"), SHOULD("should"), MUST_NOT("must-not");

    private final String logic;

    Logic(String logic) {
        this.logic = logic;
    }

    public String getLogic() {
        return logic;
    }

    @Override
    public String toString() {
        return logic;
    }
}
