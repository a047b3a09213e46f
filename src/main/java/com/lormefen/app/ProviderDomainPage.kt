/*
 * Holds one fetched page: its HTTP status, its body text (empty when the body was not read) and
 * its `Location` header, if any.
 */
package com.lormefen.app

data class ProviderDomainPage(
    val status: Int,
    val body: String = "",
    val location: String? = null
)
