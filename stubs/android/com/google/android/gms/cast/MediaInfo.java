/* Stand-in for the Cast framework (play-services-cast-framework, not served here): a device that is
 * never found. No devices are ever available and no session is ever started. Only what the app calls. */
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
    public JSONObject getCustomData() { return null; }
}
