/*
 * Stateless display helpers for the UI: a coloured status pill, a choice between Spanish and
 * English names, a Canadian-dollar price string, image URL resolution against a fixed host, and
 * ISO timestamp text in the device's time zone. The functions share only the DISPLAY formatter and
 * do not call one another.
 */
package com.melrorio.carrier.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.melrorio.carrier.data.api.OrderStatus

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * No locale is given, so month abbreviations follow the default locale, and no year is shown.
 */
private val DISPLAY = DateTimeFormatter.ofPattern("MMM d, HH:mm")

/** Coloured pill showing the status label. */
@Composable
fun StatusChip(status: OrderStatus, modifier: Modifier = Modifier) {
    val color =
        when (status) {
            OrderStatus.Paid -> Color(0xFF1B6B3A)
            OrderStatus.Preparing -> Color(0xFFB07A1E)
            OrderStatus.OutForDelivery -> Color(0xFF1B3A6B)
            OrderStatus.Delivered -> Color(0xFF2E7D32)
            OrderStatus.Cancelled, OrderStatus.Failed -> Color(0xFFC13438)
            else -> Color(0xFF555555)
        }
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = color,
    ) {
        Text(
            status.label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = Color.White,
        )
    }
}

/** Spanish name when present and not blank, otherwise the English one (or empty). */
fun localeName(es: String?, en: String?): String = es?.takeIf { it.isNotBlank() } ?: en.orEmpty()

/**
 * Locale.US keeps a dot as the decimal separator, so 3.5 gives "CA$3.50".
 */
fun priceCad(amount: Double): String = String.format(Locale.US, "CA$%.2f", amount)

/** Prefixes relative image paths with the site host; absolute URLs pass through. */
fun absoluteImageUrl(url: String?): String? {
    if (url.isNullOrBlank()) return null
    // Relative paths lose all leading slashes, so "/img/a.png" and "img/a.png" produce the same
    // URL.
    return if (url.startsWith("http://") || url.startsWith("https://")) url
    else "https://shop.example/" + url.trimStart('/')
}

fun formatIso(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    // Text with an offset is tried first, then the Instant form; if both fail, the raw input is
    // shown unchanged.
    return try {
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(DISPLAY)
    } catch (e: Exception) {
        try {
            Instant.parse(iso).atZone(ZoneId.systemDefault()).format(DISPLAY)
        } catch (e: Exception) {
            iso
        }
    }
}
