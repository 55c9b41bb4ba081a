package com.melrorio.carrier.ui.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.carrier.data.StorefrontRepository
import com.melrorio.carrier.data.api.CountryDto
import com.melrorio.carrier.data.api.RecipientUpsertRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Create or edit a delivery recipient. Recipients belong to a country + city, so the form drives a
 * cascading picker: pick a country, its cities load, then pick a city. Edit mode prefills the
 * picker from the recipient's existing `cityId`/`country`.
 */
class RecipientFormViewModel(
    private val repo: StorefrontRepository,
    private val editId: Int? = null,
) : ViewModel() {

    val isEdit get() = editId != null

    private val _state = MutableStateFlow(RecipientFormState())
    val state: StateFlow<RecipientFormState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // A failed country load leaves the list empty, so create mode selects nothing and the
            // form shows no countries, without an error.
            val countries = repo.countries().getOrElse { emptyList() }
            _state.value = _state.value.copy(countries = countries)

            val id = editId
            if (id == null) {
                // Create mode: default to the first country and load its cities.
                countries.firstOrNull()?.let { selectCountry(it.id) }
                return@launch
            }

            val recipient = repo.recipient(id).getOrNull()
            if (recipient == null) {
                _state.value = _state.value.copy(error = "Couldn't load this recipient.")
                // A missing recipient still leaves a usable form defaulted to the first country,
                // alongside the error.
                countries.firstOrNull()?.let { selectCountry(it.id) }
                return@launch
            }

            // Cities are fetched only for the resolved country; the saved cityId is kept even if
            // that list lacks it, so save() still has a city when nothing is re-picked.
            val country = pickCountryFor(countries, recipient.cityId, recipient.country)
            val cities = country?.let { repo.cities(it.id).getOrNull() }.orEmpty()
            _state.value = _state.value.copy(
                cities = cities,
                selectedCountryId = country?.id,
                selectedCityId = recipient.cityId,
                fullName = recipient.fullName,
                phone = recipient.phone,
                nationalId = recipient.nationalId.orEmpty(),
                addressLine = recipient.addressLine,
                notes = recipient.notes.orEmpty(),
            )
        }
    }

    /**
     * Work out which country a saved recipient belongs to: prefer a name match on `country`, else
     * probe each country's cities for the `cityId`, falling back to the first country.
     */
    private suspend fun pickCountryFor(
        countries: List<CountryDto>,
        cityId: Int,
        countryName: String?,
    ): CountryDto? {
        if (!countryName.isNullOrBlank()) {
            countries.firstOrNull {
                // Either the Spanish or English name may match, compared case-insensitively; the
                // first matching country wins.
                it.nameEs.equals(countryName, ignoreCase = true) ||
                    it.nameEn.equals(countryName, ignoreCase = true)
            }?.let { return it }
        }
        // Probe each country's cities for the recipient's cityId.
        for (c in countries) {
            // A failed city fetch counts as no match, so probing continues with the next country.
            // This can make one request per country in the worst case.
            val cities = repo.cities(c.id).getOrNull().orEmpty()
            if (cities.any { it.id == cityId }) return c
        }
        // When neither a name nor a city matches, the first country is chosen; null only when the
        // country list is empty.
        return countries.firstOrNull()
    }

    /** Load the cities for country [id] and reset the city selection. */
    fun selectCountry(id: Int) {
        _state.value = _state.value.copy(
            selectedCountryId = id,
            selectedCityId = null,
            cities = emptyList(),
        )
        // The selection and city list are cleared synchronously before the fetch, so a stale city
        // from the previous country can't survive into save(); a list that comes back after another
        // country was picked is dropped. On failure the list stays empty and no error is shown.
        viewModelScope.launch {
            repo.cities(id).onSuccess { cities ->
                if (_state.value.selectedCountryId == id) _state.value = _state.value.copy(cities = cities)
            }
        }
    }

    fun selectCity(id: Int) {
        _state.value = _state.value.copy(selectedCityId = id)
    }

    fun setFullName(v: String) { _state.value = _state.value.copy(fullName = v) }
    fun setPhone(v: String) { _state.value = _state.value.copy(phone = v) }
    fun setNationalId(v: String) { _state.value = _state.value.copy(nationalId = v) }
    fun setAddressLine(v: String) { _state.value = _state.value.copy(addressLine = v) }
    fun setNotes(v: String) { _state.value = _state.value.copy(notes = v) }

    /**
     * Validate required fields, then create (or update) the recipient. [onSaved] receives the
     * recipient id once the save succeeds.
     */
    fun save(onSaved: (Int) -> Unit) {
        val s = _state.value
        val cityId = s.selectedCityId
        // Blank-only input counts as missing; national ID and notes are optional and are sent as
        // null when blank after trimming.
        if (s.fullName.isBlank() || s.phone.isBlank() || s.addressLine.isBlank() || cityId == null) {
            _state.value = s.copy(error = "Name, phone, address and city are required.")
            return
        }

        // The previous error is cleared at the start of each save attempt.
        _state.value = s.copy(saving = true, error = null)
        val req = RecipientUpsertRequest(
            fullName = s.fullName.trim(),
            phone = s.phone.trim(),
            nationalId = s.nationalId.trim().ifBlank { null },
            cityId = cityId,
            addressLine = s.addressLine.trim(),
            notes = s.notes.trim().ifBlank { null },
        )
        viewModelScope.launch {
            val result = if (editId == null) {
                // createRecipient yields the new recipient's id.
                repo.createRecipient(req)
            } else {
                // updateRecipient yields no id, so report the edited one.
                repo.updateRecipient(editId, req).map { editId }
            }
            result.onSuccess { id ->
                _state.value = _state.value.copy(saving = false)
                // onSaved runs only after saving is reset, so the caller sees a settled state.
                onSaved(id)
            }.onFailure { e ->
                _state.value = _state.value.copy(saving = false, error = "Couldn't save: ${e.message}")
            }
        }
    }
}
