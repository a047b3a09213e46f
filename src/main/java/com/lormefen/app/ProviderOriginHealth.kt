/*
 * Holds whether a provider origin was reachable and an optional replacement.
 */
package com.lormefen.app

internal data class ProviderOriginHealth(val reachable: Boolean, val replacement: String? = null)
