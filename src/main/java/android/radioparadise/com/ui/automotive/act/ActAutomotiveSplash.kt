package android.radioparadise.com.ui.automotive.act

import android.os.Bundle
import android.radioparadise.com.ui.automotive.frag.splash.FragAutomotiveSplash
import androidx.appcompat.app.AppCompatActivity

/**
 * Android Automotive entry: shows the splash until the account is ready, then finishes.
 */
class ActAutomotiveSplash : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the splash itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, FragAutomotiveSplash())
                .commit()
        }
    }
}
