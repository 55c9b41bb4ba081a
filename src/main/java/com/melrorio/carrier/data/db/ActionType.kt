/*
 * Fixed set of three action kinds; declaration order fixes each constant's ordinal.
 */
package com.melrorio.carrier.data.db

enum class ActionType { ACCEPT, OUT_FOR_DELIVERY, CONFIRM_DELIVERY }
