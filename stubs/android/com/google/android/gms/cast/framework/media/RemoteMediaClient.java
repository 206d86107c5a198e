/* Stand-in for the Cast framework (play-services-cast-framework, not served here): a device that is
 * never found. No devices are ever available and no session is ever started. Only what the app calls. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import org.json.JSONObject;

public class RemoteMediaClient {
    public static final int PLAYER_STATE_IDLE = 1;

    public void stop(JSONObject customData) {}

    public void togglePlayback() {}

    /**
     * Always false here; the library reports whether a media session is loaded.
     */
    public boolean hasMediaSession() { return false; }

    public int getPlayerState() { return PLAYER_STATE_IDLE; }

    public MediaInfo getMediaInfo() { return null; }
}
