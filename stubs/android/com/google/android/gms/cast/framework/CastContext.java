/* Stand-in for the Cast framework (play-services-cast-framework, not served here): a device that is
 * never found. No devices are ever available and no session is ever started. Only what the app calls. */
package com.google.android.gms.cast.framework;

import android.content.Context;
public class CastContext {
    private static CastContext sharedInstance;
    private final SessionManager sessionManager = new SessionManager();

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = new CastContext();
        return sharedInstance;
    }

    public SessionManager getSessionManager() { return sessionManager; }

    /**
     * Fixed here; the library reports the state of the devices it finds.
     */
    public int getCastState() { return CastState.NO_DEVICES_AVAILABLE; }

    /** The cast state never changes, so listeners are never called. */
    public void addCastStateListener(CastStateListener listener) {}

    public void removeCastStateListener(CastStateListener listener) {}
}
