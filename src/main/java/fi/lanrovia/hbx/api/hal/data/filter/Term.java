package fi.lanrovia.hbx.api.hal.data.filter;

/**
 * One term of a media query: its type ("profile", "channel", ...) and its value.
 */
public interface Term {
    String getType();

    String getTerm();
}
