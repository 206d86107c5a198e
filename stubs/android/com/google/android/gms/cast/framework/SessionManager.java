/* Stand-in for the Cast framework (play-services-cast-framework, not served here): a device that is
 * never found. No devices are ever available and no session is ever started. Only what the app calls. */
package com.google.android.gms.cast.framework;

public class SessionManager {
    /** No device is ever found, so there is never a current session. */
    public CastSession getCurrentCastSession() { return null; }

    /** No session ever starts, so listeners are never called. */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {}

    public void endCurrentSession(boolean stopCasting) {}
}
