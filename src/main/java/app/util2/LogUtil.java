/*
 * Wraps android.util.Log with tags prefixed "rpw_". verbose and debug discard their input, while
 * warn and error go through log, which checks Log.isLoggable before building any message text.
 */
package app.util2;

import android.util.Log;

public abstract class LogUtil
{
    private final static int PREFIX_LENGTH = 4;

    public static String tagFor(Class c)
    {
        return prefixTag(c.getSimpleName());
    }

    public static String prefixTag(String tag)
    {
        // Keeps each tag within Android's 23-character limit: a 19-character name is kept whole
        // (23 characters), while a 20-character name is cut to 18, giving 22.
        if (tag.length() > (23 - PREFIX_LENGTH)) {
            return "rpw_" + tag.substring(0, 22 - PREFIX_LENGTH);
        }
        return "rpw_" + tag;
    }

    public static void verbose(String tag, Object... msg)
    {
    }

    public static void debug(String tag, Object... msg)
    {
    }

    public static void warn(String tag, Object... msg)
    {
        log(tag, Log.WARN, null, msg);
    }

    public static void error(String tag, Throwable t, Object... msg)
    {
        log(tag, Log.ERROR, t, msg);
    }

    public static void log(String tag, int level, Throwable t, Object... msg)
    {
        if(Log.isLoggable(tag, level)) {
            String str;

            // A single message with no throwable is used directly, so that element must not be
            // null.
            if (t == null && msg != null && msg.length == 1) {
                str = msg[0].toString();
            } else {
                StringBuilder sb = new StringBuilder();
                if(null != msg) {
                    for (Object m : msg) {
                       // Pieces are joined with no separator; null elements append "null".
                       sb.append(m);
                    }
                }
                if (t != null) {
                    sb.append("\n");
                    sb.append(Log.getStackTraceString(t));
                }
                str = sb.toString();
            }
            Log.println(level, tag, str);
        }
    }
}
