package com.cratorsoft.act

import android.os.Bundle
import android.radioparadise.com.R
import android.radioparadise.com.ui.act.LoginHolder
import android.radioparadise.com.ui.frag.info.FragInfo
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavHost
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.history.HistoryAdapter
import app.history.HistoryViewModel
import app.history.HistoryViewState

/**
 * The main activity: the navigation host (Now Playing first, song info, offline cache, settings)
 * with the played-songs history in its drawer, and the host of the login dialogs.
 */
class ActRPHD_ : AppCompatActivity(), NavHost, LoginHolder,
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private lateinit var historyAdapter: HistoryAdapter

    /**
     * Resolved on first use in onCreate. The provider keeps the same instance across configuration
     * changes, so the history survives rotation.
     */
    private val historyViewModel: HistoryViewModel by lazy {
        ViewModelProvider(this).get(HistoryViewModel::class.java)
    }

    /**
     * Looked up on every access; it works only once setContentView has added act_main.
     */
    private val navHostFragment: NavHostFragment
        get() = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment

    override val navController: NavController
        get() = navHostFragment.navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_main)

        // The adapter starts from the current state, so the list has content before the first
        // LiveData delivery.
        historyAdapter = HistoryAdapter(this, historyViewModel.currentState())
        val historyList = findViewById<RecyclerView>(R.id.history_list)
        historyList.layoutManager = LinearLayoutManager(this)
        historyList.adapter = historyAdapter
        // Tied to this activity's lifecycle: no updates while stopped, and the observer is removed
        // on destroy.
        historyViewModel.state().observe(this) { historyAdapter.viewState = it }

        // The list is filled at start and again each time the drawer opens.
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                // Refreshed on every open, not only at start.
                historyViewModel.refreshHistory()
            }
        })
        historyViewModel.refreshHistory()
    }

    fun openDrawer() {
        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
    }

    fun loadMoreHistory(viewState: HistoryViewState) {
        historyViewModel.loadMore(viewState)
    }

    /** Shows another song on the song-info screen that is open. */
    fun updateSongInfo(songId: String) {
        (navHostFragment.childFragmentManager.primaryNavigationFragment as? FragInfo)?.playSong(songId)
    }

    /** A settings entry opens the graph's destination of the same fragment class. */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // NavGraph iterates only its direct destinations, so one inside a nested graph isn't
        // found. false leaves the preference to the library's default handling.
        val destination = navController.graph.firstOrNull {
            (it as? FragmentNavigator.Destination)?.className == pref.fragment
        } ?: return false
        navController.navigate(destination.id)
        return true
    }
}
