/*
 * Builds the HTTP User-Agent from package details read once, when the enum is initialised. If the
 * package lookup fails, the empty name and version "0" set beforehand remain.
 * getUrlConnectionUserAgent is a static shortcut to the same string.
 */
package app.util2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.radioparadise.com.core.app.App;

public enum UserAgent
{
    INSTANCE;

    private String packageName;
    private String versionName;
    private String versionCode;

    UserAgent()
    {
        packageName = "";
        versionCode = "0";
        versionName = "0";

        final PackageManager packageManager = App.instance.getPackageManager();
        packageName = App.instance.getPackageName();
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(App.instance.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public String userAgentString()
    {
        // Example: package "com.example.app" with versionCode 123 gives "Android
        // StreamApp/com.example.app/123".
        return "Android StreamApp" + "/" + packageName + "/" + versionCode;
    }

    public static String getUrlConnectionUserAgent()
    {
        return INSTANCE.userAgentString();
    }
}
