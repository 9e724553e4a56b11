/*
 * Holds an immutable description of one media track, made of its type, id and language, and
 * renders it either as a small JSON object or as a debug string.
 */
package fi.lanrovia.hbx.mediaplayer;

public class LanroviaTrackInfo {
    /**
     * Placeholder value with type 0, id -1 and an empty language.
     */
    public static final LanroviaTrackInfo UNKNOWN = new LanroviaTrackInfo(0, -1, "");
    public final int type;
    public final int id;
    public final String language;

    public LanroviaTrackInfo(int type, int id, String language) {
        this.type = type;
        this.id = id;
        this.language = language;
    }

    public int getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public int getType() {
        return type;
    }

    /**
     * For type 1, id 2 and language "en" this yields {"type":1,"id":2,"language":"en"}; the
     * language is placed between the quotes as is.
     */
    public String toJSON() {
        StringBuilder newDict = new StringBuilder();
        newDict.append("{");

        newDict.append(new StringBuilder("\"type\":").append(type).append(",").toString());
        newDict.append("\"id\":"+id+",");
        newDict.append("\"language\":\""+language+"\"");

        newDict.append("}");
        return newDict.toString();
    }

    @Override
    public String toString() {
        // The same values give "LanroviaTrackInfo( type=1, id=2,language=en".
        StringBuilder self = new StringBuilder();
        self.append("LanroviaTrackInfo( ");
        self.append(new StringBuilder("type=").append(type).append(", ").toString());
        self.append(new StringBuilder("id=").append(id).append(",").toString());
        self.append(new StringBuilder("language=").append(language).toString());
        return self.toString();
    }
}
