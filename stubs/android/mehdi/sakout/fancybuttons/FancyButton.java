/* Stand-in for the FancyButton library (not served here): a button whose border colour can be set. */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatButton;

public class FancyButton extends AppCompatButton {
    private final GradientDrawable shape = new GradientDrawable();

    public FancyButton(Context context) { this(context, null); }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        shape.setColor(0xFF455A64);
        shape.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        setBackground(shape);
        setTextColor(0xFFFFFFFF);
    }

    public void setBorderColor(int color) {
        shape.setStroke(Math.round(2 * getResources().getDisplayMetrics().density), color);
    }
}
