/*
 * Picks the app's top-level screen from the session state and, for a signed-in user, builds a
 * navigation shell: a Scaffold whose NavHost maps string routes to destination screens, with a
 * bottom tab bar shown only on tab routes. Routes reach the NavController in three ways: a pending
 * route passed in from outside, taps on tabs and on the create button, and the two helper
 * functions that turn a featured banner or a notification into a route. Every route built as a
 * string here, such as "community/42", must match a pattern registered in the NavHost.
 */
package com.calbeto.vistaro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.SessionState
import com.calbeto.vistaro.data.model.Featured
import com.calbeto.vistaro.data.model.NotificationItem
import com.calbeto.vistaro.notify.PhoneAlertsSetup
import com.calbeto.vistaro.ui.auth.AuthScreen
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.MessageBox
import com.calbeto.vistaro.ui.feed.NewPostChooser
import com.calbeto.vistaro.ui.profile.MissingEmailPrompt
import com.calbeto.vistaro.ui.theme.BrandGradient
import com.calbeto.vistaro.ui.theme.VistaroCrimson
import com.calbeto.vistaro.ui.theme.VistaroMuted
import kotlinx.coroutines.launch

@Composable
fun VistaroApp(openRoute: String?, onRouteHandled: () -> Unit) {
    // Whatever Graph.session emits decides the branch below, and each new emission recomposes this
    // function so the screen switches without further calls.
    val state by Graph.session.collectAsState()
    val scope = rememberCoroutineScope()

    // Restore the saved session once, on first composition.
    LaunchedEffect(Unit) { Graph.restore() }

    // Binding the state to s lets each branch smart-cast it and read message or me directly.
    when (val s = state) {
    is SessionState.Loading -> LoadingBox()
    is SessionState.Failed -> MessageBox(s.message, "Try again", {
        // The retry is started from a click, so it runs in the composition-bound scope rather than
        // in LaunchedEffect, and it is cancelled if this composable leaves composition.
        scope.launch { Graph.restore() }
    })
    is SessionState.LoggedOut -> AuthScreen()
    is SessionState.LoggedIn -> {
        // Keyed by user so switching accounts starts a fresh shell.
        key(s.me.id) {
            // All three calls sit inside the key, so a new user id recreates them together;
            // MainShell's remembered NavController, and with it the whole back stack, is discarded
            // rather than carried over to the next account.
            MainShell(openRoute, onRouteHandled)
            MissingEmailPrompt(s.me)
            PhoneAlertsSetup()
        }
    }
}
}

    /**
     * Opens a featured banner: a promo opens its promotion page; a community or contest target
     * opens that page; otherwise its external link, if it has one.
     */
internal fun mainShellOpenFeatured(controller: NavHostController, uriHandler: UriHandler, f: Featured) {
        // Cases are checked in order and the first match wins. For example, kind "promo" with
        // promotionId 7 and targetType "community" goes to "promo/7". A zero or negative id skips
        // its case and falls through to the next one.
        when {
            f.kind == "promo" && f.promotionId > 0L -> controller.navigate("promo/${f.promotionId}")
            f.targetType == "community" && f.targetId > 0L -> controller.navigate("community/${f.targetId}")
            f.targetType == "contest" && f.targetId > 0L -> controller.navigate("contest/${f.targetId}")
            // Only a non-blank url is opened, so a banner with no usable id and no url does
            // nothing when tapped.
            !f.url.isNullOrBlank() -> uriHandler.openUri(f.url)
            else -> {}
        }
    }

/**
 * Maps the notification's refType to a route, using refId as the path id. Unknown types are
 * ignored, and so are id-based types whose refId is not positive. For example, refType "post" with
 * refId 15 navigates to "post/15", while "promotion" or "promoter" always opens the promoter
 * screen whatever refId holds.
 */
internal fun openNotification(controller: NavHostController, item: NotificationItem) {
        val id = item.refId
        when (item.refType) {
            "community" -> if (id > 0) controller.navigate("community/$id")
            "promotion", "promoter" -> controller.navigate("promoter")
            "post" -> if (id > 0) controller.navigate("post/$id")
            "offer" -> if (id > 0) controller.navigate("offer/$id")
            "contest" -> if (id > 0) controller.navigate("contest/$id")
            else -> {}
        }
    }

@Composable
private fun MainShell(openRoute: String?, onRouteHandled: () -> Unit) {
    // Remembered per MainShell instance, so the controller survives recomposition but is replaced
    // whenever VistaroApp's key changes.
    val controller = rememberNavController()
    val uriHandler = LocalUriHandler.current
    val backStack by controller.currentBackStackEntryAsState()
    // This is the registered pattern, such as "community/{id}", not the filled-in path, so it can
    // be compared directly with Tab routes. It stays null until the NavHost adds its first entry.
    val route = backStack?.destination?.route

    // Navigates to a pending route once the nav graph exists, then reports it handled.
    // The graph exists once the NavHost has put its start destination on the back stack.
    LaunchedEffect(openRoute, backStack != null) {
        // Reporting the route as handled lets the caller clear it. The effect reruns only when
        // openRoute changes or the graph appears, so the same route is not navigated again on
        // recomposition.
        if (openRoute != null && backStack != null) {
            // The route is pushed on top of whatever is current. It must match one of the patterns
            // registered below, because navigate throws IllegalArgumentException for a route with
            // no matching destination.
            controller.navigate(openRoute)
            onRouteHandled()
        }
    }

    // Controls whether the create chooser is shown. The tab bar's plus button sets it, and every
    // chooser callback clears it.
    var createMenu by remember { mutableStateOf(false) }

    Scaffold(
        bottomBar = {
            if (Tab.entries.any { it.route == route }) {
                VistaroTabBar(
                    current = route,
                    onTabClick = { tab ->
                        controller.navigate(tab.route) {
                            // Popping to the start destination with saveState, together with
                            // restoreState, keeps a separate back stack for each tab: leaving a
                            // tab saves its stack and returning restores it. launchSingleTop
                            // avoids pushing a duplicate entry when the current tab is tapped
                            // again.
                            popUpTo(controller.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onCreate = { createMenu = true },
                )
            }
        },
    ) { inner ->
        NavHost(
            navController = controller,
            startDestination = Tab.Feed.route,
            modifier = Modifier.padding(inner),
        ) {
            // Each destination object is built with the controller. Some are invoked with the
            // animated scope (this) and the back stack entry (it); others expose Content(it),
            // which is called with the destination as receiver. The patterns below must match the
            // strings this file builds: "promo/", "community/", "contest/", "post/", "offer/",
            // "newpost/0" and "newtext/0".
            composable(Tab.Feed.route) { MainShellFeedDestination(controller, uriHandler)(this, it) }
            composable(Tab.Community.route) { CommunityListDestination(controller)(this, it) }
            composable(Tab.Offers.route) { OffersDestination(controller)(this, it) }
            composable("offer/{id}", listOf(navArgument("id") { type = NavType.LongType })) { with(OfferDetailDestination(controller)) { Content(it) } }
            composable("newoffer/{cid}", listOf(navArgument("cid") { type = NavType.LongType })) { with(NewOfferWithCidDestination(controller)) { Content(it) } }
            composable("editoffer/{id}", listOf(navArgument("id") { type = NavType.LongType })) { with(EditOfferDestination(controller)) { Content(it) } }
            composable(Tab.Stars.route) { MainShellStarsDestination(controller)(this, it) }
            composable(Tab.Contest.route) { MainShellContestDestination(controller)(this, it) }
            composable(Tab.Followers.route) { MainShellFollowersDestination(controller)(this, it) }
            composable("community/{id}/followers", listOf(navArgument("id") { type = NavType.LongType })) { MainShellCommunityFollowersDestination(controller)(this, it) }
            composable("newpost/{cid}", listOf(navArgument("cid") { type = NavType.LongType })) { MainShellNewPostDestination(controller)(this, it) }
            composable("newtext/{cid}", listOf(navArgument("cid") { type = NavType.LongType })) { NewTextPostDestination(controller)(this, it) }
            composable("search") { SearchDestination(controller)(this, it) }
            composable("tag/{tag}", listOf(navArgument("tag") { type = NavType.StringType })) { TagDestination(controller)(this, it) }
            composable("notifications") { NotificationsDestination(controller)(this, it) }
            composable("business") { BusinessDestination(controller)(this, it) }
            composable("newcommunity") { CreateCommunityDestination(controller)(this, it) }
            composable("community/{id}", listOf(navArgument("id") { type = NavType.LongType })) { CommunityDestination(controller)(this, it) }
            composable("community/{id}/manage", listOf(navArgument("id") { type = NavType.LongType })) { CommunityManageDestination(controller)(this, it) }
            // promo is an optional query argument that defaults to 0, so both "contest/5" and
            // "contest/5?promo=3" match this destination. Both helper functions above build the
            // first form.
            composable("contest/{id}?promo={promo}", listOf(
                navArgument("id") { type = NavType.LongType },
                navArgument("promo") { type = NavType.LongType; defaultValue = 0L },
            )) { ContestDetailDestination(controller)(this, it) }
            composable("newcontest/{cid}", listOf(navArgument("cid") { type = NavType.LongType })) { NewContestDestination(controller)(this, it) }
            composable("promoter") { with(PromoterRouteContent(controller)) { Content(it) } }
            composable("newpromotion") { with(NewPromotionRouteContent(controller)) { Content(it) } }
            composable("promo/{id}", listOf(navArgument("id") { type = NavType.LongType })) { with(PromoLandingRouteContent(controller)) { Content(it) } }
            composable("post/{id}", listOf(navArgument("id") { type = NavType.LongType })) { with(PostRouteContent(controller)) { Content(it) } }
            composable("profile/{id}", listOf(navArgument("id") { type = NavType.LongType })) { with(ProfileRouteContent(controller)) { Content(it) } }
            composable("editprofile") { with(EditProfileRouteContent(controller)) { Content(it) } }
        }
    }

    // The chooser is drawn after the Scaffold, so it sits above it. Each pick first clears
    // createMenu and then opens a composer with 0 as its cid, so the chooser does not remain open
    // behind the new screen.
    if (createMenu) {
        NewPostChooser(
            onDismiss = { createMenu = false },
            onPickPhoto = { createMenu = false; controller.navigate("newpost/0") },
            onPickText = { createMenu = false; controller.navigate("newtext/0") },
        )
    }
}

@Composable
private fun VistaroTabBar(current: String?, onTabClick: (Tab) -> Unit, onCreate: () -> Unit) {
    // White bar with rounded top corners and a round "+" button between the tabs.
    val barShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .shadow(16.dp, barShape)
            .background(Color.White, barShape)
            .navigationBarsPadding()
            .padding(horizontal = 2.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The six tabs get equal weight and share whatever width is left after the fixed 56dp slot
        // for the create button, which sits after the third tab. A tab is marked selected only
        // when current equals its route exactly.
        TabItem(Tab.Feed, current == Tab.Feed.route, onTabClick, Modifier.weight(1f))
        TabItem(Tab.Community, current == Tab.Community.route, onTabClick, Modifier.weight(1f))
        TabItem(Tab.Offers, current == Tab.Offers.route, onTabClick, Modifier.weight(1f))
        Box(Modifier.width(56.dp), contentAlignment = Alignment.Center) {
            // The outer Box fixes the slot width, and the 52dp circle is centred inside it.
            // Clipping to the circle before clickable keeps the press ripple round. The crimson
            // shadow colours give the button a tinted glow.
            Box(
                Modifier.size(52.dp).shadow(10.dp, CircleShape, ambientColor = VistaroCrimson, spotColor = VistaroCrimson)
                    .clip(CircleShape).background(BrandGradient, CircleShape).clickable(onClick = onCreate),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Add, "Create a post", Modifier.size(30.dp), tint = Color.White)
            }
        }
        TabItem(Tab.Stars, current == Tab.Stars.route, onTabClick, Modifier.weight(1f))
        TabItem(Tab.Contest, current == Tab.Contest.route, onTabClick, Modifier.weight(1f))
        TabItem(Tab.Followers, current == Tab.Followers.route, onTabClick, Modifier.weight(1f))
    }
}

@Composable
private fun TabItem(tab: Tab, selected: Boolean, onTabClick: (Tab) -> Unit, modifier: Modifier = Modifier) {
    // Selected tab is crimson, the others muted.
    val color = if (selected) VistaroCrimson else VistaroMuted
    // The caller's modifier carries the row weight. Clipping before clickable rounds the press
    // ripple, and padding applied after clickable keeps the padded area inside the touch target.
    Column(
        modifier = modifier.clip(RoundedCornerShape(16.dp)).clickable { onTabClick(tab) }.padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon and the label share one colour, so the selected state shows in both of them.
        Icon(tab.icon, contentDescription = tab.label, modifier = Modifier.size(24.dp), tint = color)
        // Small single-line labels.
        Text(
            tab.label,
            color = color,
            fontSize = 9.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            letterSpacing = (-0.2).sp,
            softWrap = false,
            maxLines = 1,
        )
        // Bar under the label, visible only on the selected tab.
        Box(Modifier.padding(top = 2.dp).size(width = 18.dp, height = 3.dp).background(
            if (selected) VistaroCrimson else Color.Transparent, RoundedCornerShape(2.dp),
        ))
    }
}
