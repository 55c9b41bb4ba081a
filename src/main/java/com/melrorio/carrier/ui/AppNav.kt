package com.melrorio.carrier.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.melrorio.carrier.CarrierApp
import com.melrorio.carrier.data.UpdateInfo

/** Routes that are tab roots; the bottom bar is shown only on these. */
private val BAR_ROUTES = setOf("store", "cart", "account", "deliveries", "admin")

/**
 * Root navigation shell: bottom tab bar, update banner and the app's nav graph.
 */
@Composable
fun AppNav(pendingDeepLink: PendingDeepLink? = null, onDeepLinkConsumed: () -> Unit = {}) {
    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // Bottom bar only on the tab roots.
    val showBar = route in BAR_ROUTES

    // Cart count for the Cart tab badge.
    val context = LocalContext.current
    val container = (context.applicationContext as CarrierApp).container
    val cartCount by container.cartRepository.observeCount()
        .collectAsStateWithLifecycle(initialValue = 0)
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    var dismissedUpdate by remember { mutableStateOf(false) }
    // Runs once per AppNav lifetime; a null result means no banner.
    LaunchedEffect(Unit) { update = container.updateChecker.check() }
    // Role-gated tabs: Deliveries for carriers, Admin for admins. Re-read
    // whenever the authorization state changes.
    val authManager = container.authManager
    val authorized by authManager.isAuthorized.collectAsStateWithLifecycle()
    // authManager is not observable here, so the role is recomputed only when the authorized flag
    // changes; a role change without an auth change is not picked up.
    val isCarrier = remember(authorized) { authManager.isCarrier }
    val isAdmin = remember(authorized) { authManager.isAdmin }
    val tabs = remember(isCarrier, isAdmin) {
        buildList {
            add(Tab("store", "Store", Icons.Default.Storefront))
            add(Tab("cart", "Cart", Icons.Default.ShoppingCart))
            add(Tab("account", "Account", Icons.Default.Person))
            if (isCarrier) add(Tab("deliveries", "Deliveries", Icons.Default.LocalShipping))
            if (isAdmin) add(Tab("admin", "Admin", Icons.Default.AdminPanelSettings))
        }
    }

    // Start on the role home: admins on Admin, carriers on Deliveries, everyone
    // else on Store. Read once; later session changes are handled below.
    val startRoute = remember {
        // Read once per composition lifetime; NavHost ignores later changes to startDestination,
        // so this must stay stable.
        if (authManager.isAdmin) "admin" else if (authManager.isCarrier) "deliveries" else "store"
    }
    // Follow in-session auth changes: on sign-in jump to the role home, on
    // sign-out leave role-only screens. The first run reflects the initial
    // state, which startRoute already covers, so it is skipped.
    val didInitialAuth = remember { mutableStateOf(false) }
    LaunchedEffect(authorized) {
        // The first run sees the state at composition time, which startRoute already handled;
        // without this skip a signed-in admin or carrier would get a duplicate home entry pushed
        // on launch.
        if (!didInitialAuth.value) { didInitialAuth.value = true; return@LaunchedEffect }
        if (authorized) {
            val home = when {
                authManager.isAdmin -> "admin"
                authManager.isCarrier -> "deliveries"
                else -> null
            }
            // route is the value captured when this effect started, so the check only avoids
            // re-navigating if the user was already on the home tab at that moment; the home is a
            // tab, so it is entered as a tab tap would, leaving the tab the user was on intact.
            if (home != null && route != home) navController.switchTab(home)
        } else {
            // Admin subscreens all share the "admin" prefix, so one startsWith check covers
            // "admin", "admin/orders", "admin/inventory" and "admin/carriers"; carrier detail
            // routes such as "order/{code}" are not matched. A role home the app started on is
            // the root under every tab, so it is left too, and store becomes the root.
            val start = navController.graph.findStartDestination()
            val roleStart = start.route != "store"
            if (route?.startsWith("admin") == true || route == "deliveries" || roleStart) {
                navController.graph.setStartDestination("store")
                navController.navigate("store") {
                    // Popping to the start destination drops every role-only screen above it, and
                    // the start itself when it is a role home, so Back cannot return to an admin
                    // or delivery page after sign-out.
                    popUpTo(start.id) { inclusive = roleStart }
                    launchSingleTop = true
                }
                // Signed out on the Account tab: it stays open, above store as a tab tap puts it.
                if (route == "account") navController.switchTab("account")
            }
        }
    }
    // Open a pending deep link on its order screen once NavHost has set its graph (a back stack
    // exists), then report it consumed.
    LaunchedEffect(pendingDeepLink, backStack != null) {
        pendingDeepLink?.takeIf { backStack != null }?.let {
            // Customers open their own order view; everyone else gets the carrier order screen for
            // the same code.
            navController.navigate(if (it.customer) Routes.myOrder(it.code) else Routes.order(it.code))
            // Reporting consumption lets the caller clear the link so a recomposition with the
            // same value does not navigate again.
            onDeepLinkConsumed()
        }
    }

    Scaffold(
        bottomBar = {
            if (showBar) {
                NavigationBar {
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = backStack?.destination?.route == tab.route,
                            onClick = { navController.switchTab(tab.route) },
                            icon = {
                                if (tab.route == "cart" && cartCount > 0) {
                                    // The badge shows the exact count, with no upper cap.
                                    BadgedBox(badge = { Badge { Text(cartCount.toString()) } }) {
                                        Icon(tab.icon, contentDescription = tab.label)
                                    }
                                } else {
                                    Icon(tab.icon, contentDescription = tab.label)
                                }
                            },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { inner ->
        // Update banner sits above the whole nav graph; tapping it opens the
        // download page.
        Column(Modifier.fillMaxSize()) {
            update?.let { u ->
                if (!dismissedUpdate) {
                    UpdateBanner(
                        versionName = u.versionName,
                        onClick = {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(container.updateChecker.downloadPageUrl))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        },
                        onDismiss = { dismissedUpdate = true },
                    )
                }
            }
            NavHost(
                navController = navController,
                startDestination = startRoute,
                modifier = Modifier.weight(1f).padding(bottom = inner.calculateBottomPadding()),
            ) {
            // ── tab roots ──
            composable("store") { storeScreen(navController) }
            composable("cart") { cartScreen(navController) }
            composable("account") { accountScreen(navController) }
            // ── customer screens ──
            composable("myorders") { myOrdersScreen(navController) }
            composable("myorder/{code}", arguments = listOf(navArgument("code") { type = NavType.StringType })) { myOrderScreen(navController) }
            composable("recipients") { recipientsScreen(navController) }
            composable("combos") { combosScreen(navController) }
            composable("product/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { productScreen(navController) }
            composable("combo/{slug}", arguments = listOf(navArgument("slug") { type = NavType.StringType })) { comboScreen(navController) }
            composable("checkout") { checkoutScreen(navController) }
            composable("recipient/new") { newRecipientScreen(navController) }
            composable("recipient/edit/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { editRecipientScreen(navController) }
            // ── carrier screens ──
            composable("deliveries") { deliveriesScreen(navController) }
            composable("order/{code}", arguments = listOf(navArgument("code") { type = NavType.StringType })) { orderScreen(navController) }
            composable("confirm/{code}", arguments = listOf(navArgument("code") { type = NavType.StringType })) { confirmScreen(navController) }
            composable("settings") { settingsScreen(navController) }
            // ── admin screens ──
            composable("admin") { adminScreen(navController) }
            composable("admin/orders") { adminOrdersScreen(navController) }
            composable("admin/inventory") { adminInventoryScreen(navController) }
            composable("admin/carriers") { adminCarriersScreen(navController) }
            }
        }
    }
}

/** Tab tap: switch roots, saving and restoring each tab's state. */
internal fun NavHostController.switchTab(route: String) {
    navigate(route) {
        // saveState keeps the back stack of the tab being left, and restoreState below brings back
        // the stack of the tab being entered, so each tab resumes where it was.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** One bottom-bar tab: its root route, label and icon. */
private data class Tab(val route: String, val label: String, val icon: ImageVector)
