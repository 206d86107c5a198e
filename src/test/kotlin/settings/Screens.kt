package settings

import android.radioparadise.com.R
import android.radioparadise.com.dialogs.settings.FragSettingsMain
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.afollestad.materialdialogs.MaterialDialog
import com.cratorsoft.act.ActRPHD_
import testing.AccountFixtures.mainActivity
import testing.waitFor

/** The launcher activity, started as Android starts it; the work its start posts gets 300 ms. */
fun startMain(): ActRPHD_ = mainActivity().also { waitFor(300) { false } }

/** The fragment the navigation graph shows now. */
fun ActRPHD_.shown(): Fragment? =
    supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.primaryNavigationFragment

/** The dashboard, opened the way Now Playing opens it (its left button) unless it is open already. */
fun ActRPHD_.openDashboard(): FragSettingsMain {
    // Clicks btnLeft only when the dashboard is not showing yet, so a caller already on the
    // dashboard is left there.
    if (shown() !is FragSettingsMain) findViewById<View>(R.id.btnLeft).performClick()
    waitFor { shown() is FragSettingsMain }
    return shown() as FragSettingsMain
}

/** Clicks the dashboard entry [key] and returns the page inside the host it opens. */
fun ActRPHD_.openPage(key: String): Fragment {
    openDashboard().findPreference<Preference>(key)!!.performClick()
    // The preference click navigates asynchronously, so this waits until the page inside the new
    // host is resumed.
    waitFor { shown()?.childFragmentManager?.findFragmentById(R.id.main_fragment)?.isResumed == true }
    return shown()!!.childFragmentManager.findFragmentById(R.id.main_fragment)!!
}

/** What the list dialog does when an entry is picked: ask the change listener, then store the value. */
fun ListPreference.choose(v: String) {
    // Setting value directly would skip the change listener. When the listener refuses the value,
    // nothing is stored.
    if (callChangeListener(v)) value = v
}

/** The material dialog of the dialog fragment shown under [tag] in [fm]. */
fun dialogOf(fm: FragmentManager, tag: String): MaterialDialog {
    // The fragment's dialog exists only after the transaction runs, so wait until it is showing.
    waitFor { (fm.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
    return (fm.findFragmentByTag(tag) as DialogFragment).dialog as MaterialDialog
}

/**
 * Lets background work that waits on the main thread finish before the test ends: Robolectric drops
 * the main looper's queue between tests, and a worker blocked on a dropped message stays blocked
 * for the rest of the run (the app's state holders read and merge state on the main thread).
 */
fun settle(millis: Long = 5_000) {
    // Counts polls in a row with no thread in joinBlocking. Five clear polls are needed, since a
    // single one may fall between two blocking calls.
    var quiet = 0
    waitFor(millis) {
        // Checks every live thread's stack by method name alone.
        val blocked = Thread.getAllStackTraces().values.any { st -> st.any { it.methodName == "joinBlocking" } }
        quiet = if (blocked) 0 else quiet + 1
        quiet >= 5
    }
}
