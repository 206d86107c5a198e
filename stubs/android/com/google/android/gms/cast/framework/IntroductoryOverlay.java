/* Stand-in for the Cast framework (play-services-cast-framework, not served here): a device that is
 * never found. No devices are ever available and no session is ever started. Only what the app calls. */
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.View;

public class IntroductoryOverlay {
    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private final OnOverlayDismissedListener listener;

    private IntroductoryOverlay(OnOverlayDismissedListener listener) { this.listener = listener; }

    /** With no device there is nothing to introduce: showing dismisses at once. */
    public void show() {
        if (listener != null) listener.onOverlayDismissed();
    }

    public static class Builder {
        private OnOverlayDismissedListener listener;

        /**
         * Both arguments are ignored here; the library anchors its overlay on the view.
         */
        public Builder(Activity activity, View view) {}

        public Builder setTitleText(String title) { return this; }

        public Builder setOverlayColor(int colorRes) { return this; }

        public Builder setSingleTime() { return this; }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            this.listener = listener;
            return this;
        }

        public IntroductoryOverlay build() { return new IntroductoryOverlay(listener); }
    }
}
