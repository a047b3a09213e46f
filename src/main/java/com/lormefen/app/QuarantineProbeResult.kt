/*
 * Holds both probe values. incomplete is true when either probe did not finish.
 */
package com.lormefen.app

data class QuarantineProbeResult<T>(
    val click: T,
    val mega: T,
    val clickComplete: Boolean,
    val megaComplete: Boolean
) {
    val incomplete: Boolean get() = !clickComplete || !megaComplete
}
