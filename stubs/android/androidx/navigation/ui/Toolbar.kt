/* Stand-in for navigation-ui's Toolbar.setupWithNavController (not served here): the toolbar shows
 * the destination's label and, away from the graph's start, an up arrow that navigates up. */
package androidx.navigation.ui

import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController

fun Toolbar.setupWithNavController(navController: NavController) {
    setNavigationOnClickListener { navController.navigateUp() }
    // Labels are shown as written; the library fills {argument} placeholders from the
    // destination's arguments.
    navController.addOnDestinationChangedListener { controller, destination, _ ->
        destination.label?.let { title = it }
        navigationIcon = if (destination.id == controller.graph.startDestinationId) null
        else androidx.appcompat.content.res.AppCompatResources.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material)
    }
}
