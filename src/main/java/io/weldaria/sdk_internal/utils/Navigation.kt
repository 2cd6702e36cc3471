/*
 * Wraps NavController calls with checks, so that navigating, popping or going up from a stale
 * screen does nothing instead of throwing. Both navigateSafely overloads navigate only when the
 * current destination has the action and its target lies in the current graph or a parent.
 * navigateUpSafely pops if more than one real destination is stacked. Otherwise it rebuilds the
 * parent stack as a new task and finishes the activity.
 */
package io.weldaria.sdk_internal.utils

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.NavDeepLinkRequest
import androidx.navigation.NavDirections
import androidx.navigation.NavGraph
import androidx.navigation.NavGraph.Companion.findStartDestination

internal fun NavController.navigateSafely(actionId: Int, args: Bundle? = null) {
    val currentNode = currentDestination ?: return
    currentNode.getAction(actionId)?.let { action ->
        val destination = action.destinationId.orZero()
        val currentGraph = if (currentNode is NavGraph) {
            currentNode
        } else {
            currentNode.parent
        }
        // A destination id of 0 means the action has no target. A repeated tap after the screen
        // has already moved on fails these checks and is ignored.
        if (destination != 0 && currentGraph?.findNode(destination, true) != null) {
            if (args != null)
                navigate(actionId, args)
            else
                navigate(actionId)
        }
    }
}

internal fun NavController.popBackStackSafely(fragment: Fragment) {
    // Skips the pop once the fragment is no longer added.
    if (fragment.isAdded)
        popBackStack()
}

/**
 * If backQueue holds more than one destination besides its graphs, this just pops. If it holds
 * exactly one, the parent task is rebuilt and this activity finishes.
 */
internal fun NavController.navigateUpSafely(fragment: Fragment) {
    if (!fragment.isAdded) return
    // Graph entries are left out of the count, so 1 means the current screen is the only real one
    // on the stack.
    if (backQueue.count { it.destination !is NavGraph } == 1) {
        val activity = activity
        val intent = activity?.intent

        // When the activity came from a deep link with a built back stack, only this branch runs,
        // and it returns without popping.
        if (intent?.extras?.getIntArray(NavController.KEY_DEEP_LINK_IDS) != null) {

            if (deepLinkHandled) {
                val extras = intent.extras!!

                val deepLinkIds =
                    extras.getIntArray(NavController.KEY_DEEP_LINK_IDS)!!.toMutableList()

                // The last id is the leaf. Its argument bundle is removed as well, so the
                // arguments stay index-aligned with deepLinkIds.
                var destId = deepLinkIds.removeLast()
                val arguments = extras.getParcelableArrayList<Bundle>(
                    NavController.KEY_DEEP_LINK_ARGS
                )
                arguments?.removeLast()

                // For ids [root, A, B], leaf B is removed and [root, A] stays. If only the leaf
                // was present, the list is empty and nothing is done.
                if (deepLinkIds.isNotEmpty()) {
                    // the leaf may be a nested graph, whose start destination is then compared
                    val node = NavController.findDestination(graph, destId)
                    if (node is NavGraph)
                        destId = node.findStartDestination().id

                    // The stack is rebuilt only when the current destination is the deep link's
                    // leaf. Otherwise nothing happens.
                    if (destId != currentDestination?.id)
                        return

                    // The new task gets the launching intent plus any deep-link extras as shared
                    // arguments, and each remaining id gets the bundle at its index.
                    val navDeepLinkBuilder = NavDeepLinkBuilder(this)
                    val args = bundleOf(NavController.KEY_DEEP_LINK_INTENT to intent)
                    val deepLinkExtras =
                        extras.getBundle(NavController.KEY_DEEP_LINK_EXTRAS)
                    if (deepLinkExtras != null) {
                        args.putAll(deepLinkExtras)
                    }
                    navDeepLinkBuilder.setArguments(args)


                    deepLinkIds.forEachIndexed { index, destId ->
                        navDeepLinkBuilder
                            .addDestination(
                                destId,
                                arguments?.get(index)
                            )
                    }

                    navDeepLinkBuilder.createTaskStackBuilder().startActivities()

                    // activity is non-null here because its intent was read in the check above.
                    activity!!.finish()
                    return
                }
            }
            return
        }

        // Walks up while each node is its parent's start destination, because going up to such a
        // graph would show the same screen. Reaching the root means there is nowhere to go, so
        // nothing happens.
        var enclosingNavGraph = currentDestination!!
        while (true) {
            val old = enclosingNavGraph
            enclosingNavGraph = enclosingNavGraph.parent ?: return

            if (enclosingNavGraph.startDestinationId != old.id)
                break
        }

        // If the activity was opened with a data URI, the original intent and the arguments
        // matched from it, with defaults filled in, go to the rebuilt stack.
        val arguments = Bundle()
        if (activity != null && activity.intent != null && activity.intent.data != null) {
            arguments.putParcelable(
                NavController.KEY_DEEP_LINK_INTENT,
                activity.intent
            )
            val input = activity.intent
            val deepLinkMatch = graph.matchDeepLink(NavDeepLinkRequest(input))
            if (deepLinkMatch != null) {
                val destinationArguments = deepLinkMatch.destination
                    .addInDefaultArgs(deepLinkMatch.matchingArgs)
                arguments.putAll(destinationArguments)
            }
        }

        // build a TaskStackBuilder based on the parent stack
        val navDeepLinkBuilder = NavDeepLinkBuilder(this)
        navDeepLinkBuilder.setDestination(enclosingNavGraph.id).setArguments(arguments)

        // when building the up Intent, use the original incoming Intent
        // as this has all the original data
        navDeepLinkBuilder.createTaskStackBuilder().startActivities()
        activity?.finish()
    } else {
        popBackStack()
    }
}

internal fun NavController.navigateSafely(direction: NavDirections, fragment: Fragment? = null) {
    val currentNode = currentDestination ?: return
    currentNode.getAction(direction.actionId)?.let { action ->
        val destination = action.destinationId.orZero()
        val currentGraph = if (currentNode is NavGraph) {
            currentNode
        } else {
            currentNode.parent
        }
        if (destination != 0 && currentGraph?.findNode(destination, true) != null) {
            // Unlike the action-id overload, this one also skips navigation when the given
            // fragment is no longer added.
            if (fragment == null || fragment.isAdded)
                navigate(direction)
        }
    }
}

/**
 * Null becomes 0, which the navigation checks treat as having no destination.
 */
fun Int?.orZero(): Int = this ?: 0
