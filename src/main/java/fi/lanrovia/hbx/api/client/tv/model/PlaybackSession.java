/*
 * Extracts what playback needs from a HAL representation: the href of its "xrtv:playback-url"
 * link, and a Bundle of session constraints that SessionConstraints builds from the same
 * representation.
 */
package fi.lanrovia.hbx.api.client.tv.model;

import android.os.Bundle;

import com.google.common.base.Preconditions;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.mediaplayer.SessionConstraints;

public class PlaybackSession {

    public final String playbackUri;
    public final Bundle sessionConstraints;


    public PlaybackSession(ReadableRepresentation rep) {
        Preconditions.checkNotNull(rep);

        // If the playback link is missing, checkNotNull throws NullPointerException, so no session
        // is built without a playback URI.
        playbackUri = ((Link) Preconditions.checkNotNull(rep.getLinkByRel("xrtv:playback-url"))).getHref();
        sessionConstraints = SessionConstraints.Companion.populateSessionConstraints(rep);
    }

    public String getPlaybackUri() {
        return playbackUri;
    }

    public Bundle getSessionConstraints() {
        return sessionConstraints;
    }
}
