/*
 * Holds the immutable checkout recipient form state: country and city choices, selected ids, typed
 * fields, a saving flag and an error.
 */
package com.melrorio.carrier.ui.checkout

import com.melrorio.carrier.data.api.CityDto
import com.melrorio.carrier.data.api.CountryDto

/**
 * All fields have defaults, so an empty constructor call gives a blank form with nothing selected.
 */
data class RecipientFormState(
    val countries: List<CountryDto> = emptyList(),
    val cities: List<CityDto> = emptyList(),
    val selectedCountryId: Int? = null,
    val selectedCityId: Int? = null,
    val fullName: String = "",
    val phone: String = "",
    val nationalId: String = "",
    val addressLine: String = "",
    val notes: String = "",
    val saving: Boolean = false,
    val error: String? = null,
)
