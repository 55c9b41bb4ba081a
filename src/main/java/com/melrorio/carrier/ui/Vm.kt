package com.melrorio.carrier.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import com.melrorio.carrier.AppContainer
import com.melrorio.carrier.CarrierApp

/** Resolves the [AppContainer] inside ViewModel factories. */
fun CreationExtras.container(): AppContainer =
    (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CarrierApp).container
