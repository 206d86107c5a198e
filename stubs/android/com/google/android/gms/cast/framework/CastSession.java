/* Stand-in for the Cast framework (play-services-cast-framework, not served here): a device that is
 * never found. No devices are ever available and no session is ever started. Only what the app calls. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    public RemoteMediaClient getRemoteMediaClient() { return remoteMediaClient; }

    /**
     * Sends nothing; the library's call returns a pending result.
     */
    public void sendMessage(String namespace, String message) {}
}
