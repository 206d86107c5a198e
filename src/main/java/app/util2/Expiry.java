/*
 * Tracks whether a fixed interval has passed since the last touch. A new instance starts with
 * lastTouch at 0, so it is expired until touch is called.
 */
package app.util2;

public final class Expiry
{
    private final long intervalMillis;
    private long lastTouchMillis;

    public Expiry(long millis)
    {
        intervalMillis = millis;
        lastTouchMillis = 0;
    }

    public final boolean isExpired()
    {
        final long now = System.currentTimeMillis();
        // Also counts as expired when the clock reads earlier than the last touch, e.g. after the
        // system time is set back.
        return now > (lastTouchMillis + intervalMillis) || now < lastTouchMillis;
    }

    public final void touch()
    {
        lastTouchMillis = System.currentTimeMillis();
    }
}
