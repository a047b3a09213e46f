/*
 * Wraps one origin string, and two instances are equal when their origins match.
 */
package com.lormefen.app

internal data class VerifiedProviderDomain(val origin: String)
