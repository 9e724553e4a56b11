package fi.lanrovia.hbx.mediaplayer;

/**
 * A selectable track of the stream: type 1 is audio, 2 is subtitle. The id is the player's index
 * for the track, -1 for the "none" subtitle entry.
 */
public class LocalizedAsset {
    private final int type;
    private final String title;
    private final String languageCode;
    private final int id;

    public LocalizedAsset(int type, String title, String languageCode, int id) {
        this.type = type;
        this.title = title;
        this.languageCode = languageCode;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    @Override
    public String toString() {
        return title;
    }
}
