/*
 * Adapts each destination class to a call that fits inside a NavHost composable block. Every
 * function takes the NavHostController, builds a new Destination object on each composition, and
 * calls that object's composable member with the current back-stack entry. The object is not
 * remembered, so nothing stored in its fields outlives one composition. The entry comes from
 * entry(), whose cast throws ClassCastException if one of these functions is composed where the
 * lifecycle owner is not a NavBackStackEntry, such as outside a NavHost.
 */
package com.melrorio.carrier.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// The route contents of AppNav's graph: each renders its Destination with the back-stack entry
// that NavHost provides as the composition's lifecycle owner.

@Composable
private fun entry(): NavBackStackEntry = LocalLifecycleOwner.current as NavBackStackEntry

/**
 * invoke is a member extension on AnimatedContentScope, so it can be called only where both
 * receivers are in scope: with() supplies the destination as dispatch receiver, and this
 * function's own receiver supplies the scope.
 */
@Composable internal fun AnimatedContentScope.storeScreen(nav: NavHostController) = with(StoreDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.cartScreen(nav: NavHostController) = with(CartDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.accountScreen(nav: NavHostController) = with(AccountDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.myOrdersScreen(nav: NavHostController) = with(MyOrdersDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.myOrderScreen(nav: NavHostController) = with(MyOrderDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.recipientsScreen(nav: NavHostController) = with(RecipientsDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.combosScreen(nav: NavHostController) = with(CombosDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.productScreen(nav: NavHostController) = with(ProductDetailDestination(nav)) { invoke(entry()) }
/**
 * From here down to orderScreen, the destination's member is named Content rather than invoke; the
 * call pattern and receivers are otherwise the same as above.
 */
@Composable internal fun AnimatedContentScope.comboScreen(nav: NavHostController) = with(ComboDetailDestination(nav)) { Content(entry()) }
@Composable internal fun AnimatedContentScope.checkoutScreen(nav: NavHostController) = with(CheckoutDestination(nav)) { Content(entry()) }
@Composable internal fun AnimatedContentScope.newRecipientScreen(nav: NavHostController) = with(RecipientFormNewDestination(nav)) { Content(entry()) }
@Composable internal fun AnimatedContentScope.editRecipientScreen(nav: NavHostController) = with(RecipientFormEditDestination(nav)) { Content(entry()) }
@Composable internal fun AnimatedContentScope.deliveriesScreen(nav: NavHostController) = with(OrdersDestination(nav)) { Content(entry()) }
@Composable internal fun AnimatedContentScope.orderScreen(nav: NavHostController) = with(OrderDetailDestination(nav)) { Content(entry()) }
@Composable internal fun AnimatedContentScope.confirmScreen(nav: NavHostController) = with(ConfirmDeliveryDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.settingsScreen(nav: NavHostController) = with(SettingsDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.adminScreen(nav: NavHostController) = with(AdminHomeDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.adminOrdersScreen(nav: NavHostController) = with(AdminOrdersDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.adminInventoryScreen(nav: NavHostController) = with(AdminInventoryDestination(nav)) { invoke(entry()) }
@Composable internal fun AnimatedContentScope.adminCarriersScreen(nav: NavHostController) = with(AdminCarriersDestination(nav)) { invoke(entry()) }
