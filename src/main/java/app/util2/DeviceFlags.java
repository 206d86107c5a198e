/*
 * Answers device-form questions from boolean resources, Build fields and the UiModeManager. The
 * static methods query the system on each call, while the three instance fields read resource
 * flags once, when the enum is first loaded; App.instance must be set before that first access.
 */
package app.util2;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.radioparadise.com.R;
import android.radioparadise.com.core.app.App;

public enum DeviceFlags
{
    INSTANCE;

    boolean primaryFlag = App.instance.getApplicationContext().getResources().getBoolean(R.bool.primary_flag);
    boolean secondaryFlag = App.instance.getApplicationContext().getResources().getBoolean(R.bool.secondary_flag);
    boolean tertiaryFlag = App.instance.getApplicationContext().getResources().getBoolean(R.bool.tertiary_flag);

    public static boolean usesTabletLayout()
    {
        return App.instance.getApplicationContext().getResources().getBoolean(R.bool.tablet_layout);
    }

    public static boolean usesPhoneLayout()
    {
        return !App.instance.getApplicationContext().getResources().getBoolean(R.bool.tablet_layout);
    }

    public static boolean isFireTv()
    {
        // Needs the manufacturer to be exactly "Amazon" and the model to start with "AFT".
        return Build.MANUFACTURER.contentEquals("Amazon") && Build.MODEL.startsWith("AFT");
    }

    public static boolean isTelevision()
    {
        // True only when the current UI mode type is television.
        return ((UiModeManager) App.instance.getApplicationContext().getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Hard-wired to false for every device.
     */
    public boolean isLegacyDevice()
    {
        return false;
    }
}
