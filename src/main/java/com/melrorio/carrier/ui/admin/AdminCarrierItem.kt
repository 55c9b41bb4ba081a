/*
 * Renders one admin carrier row from a lazy list by index, looking up its warehouse name and
 * wiring the active toggle to the view model.
 */
package com.melrorio.carrier.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.melrorio.carrier.data.api.AdminCarrierDto
import com.melrorio.carrier.data.api.WarehouseDto

@Composable
private fun LazyItemScope.AdminCarrierItem(
    index: Int,
    items: List<AdminCarrierDto>,
    vm: AdminCarriersViewModel,
    warehousesState: State<List<WarehouseDto>>
) {
    val dto = items[index]
    val warehouses = warehousesState.value
    CarrierRow(
        carrier = dto,
        warehouseName = warehouses.firstOrNull { it.id == dto.warehouseId }?.name.orEmpty(),
        onToggle = remember(vm, dto) { { active: Boolean -> vm.toggleActive(dto.id, active) } },
    )
}
