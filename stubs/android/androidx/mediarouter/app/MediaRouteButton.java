/* Stand-in for androidx.mediarouter's MediaRouteButton (not served here): a plain button showing
 * the word "Cast". With the Cast stand-in no route is ever found, so the app keeps it hidden. */
package androidx.mediarouter.app;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatButton;

/**
 * Shows the word "Cast", where the library's MediaRouteButton, a View, draws the cast icon.
 */
public class MediaRouteButton extends AppCompatButton {
    public MediaRouteButton(Context context) { this(context, null); }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Cast");
    }
}
