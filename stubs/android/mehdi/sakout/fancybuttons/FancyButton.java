/* Stand-in for the FancyButton library (not served here): a rounded button with an optional icon
 * beside its text (android:text), a border colour, and a background colour that changes while focused
 * or pressed. Only the members the app calls. */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {
    private final GradientDrawable shape = new GradientDrawable();
    private final ImageView icon;
    private int backgroundColor = 0xFF455A64;
    private int focusBackgroundColor = 0xFF78909C;

    public FancyButton(Context context) { this(context, null); }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER);
        setClickable(true);
        int padding = Math.round(8 * density);
        setPadding(padding, padding, padding, padding);
        icon = new ImageView(context);
        icon.setVisibility(View.GONE);
        addView(icon, new LayoutParams(Math.round(24 * density), Math.round(24 * density)));
        TextView label = new TextView(context);
        label.setTextColor(0xFFFFFFFF);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        label.setText(a.getText(0));
        a.recycle();
        addView(label);
        shape.setCornerRadius(8 * density);
        shape.setColor(backgroundColor);
        setBackground(shape);
    }

    public void setBorderColor(int color) {
        // The width is fixed at 2 dp here; the library takes it from setBorderWidth.
        shape.setStroke(Math.round(2 * getResources().getDisplayMetrics().density), color);
    }

    public void setIconResource(int drawableRes) {
        icon.setImageResource(drawableRes);
        icon.setVisibility(View.VISIBLE);
    }

    public ImageView getIconImageObject() { return icon; }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        refreshDrawableState();
    }

    public void setFocusBackgroundColor(int color) {
        focusBackgroundColor = color;
        refreshDrawableState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (shape != null) shape.setColor(isFocused() || isPressed() ? focusBackgroundColor : backgroundColor); // null while View's constructor runs
    }
}
