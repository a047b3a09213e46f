/*
 * Holds the latest page URL; a channel page also counts as a player page.
 */
package com.lormefen.app

internal class PlaybackNavigationState {
    @Volatile private var pageUrl = ""
    fun updatePage(url: String) { pageUrl = url }
    fun isChannelPage() = pageUrl.contains("/player-channel")
    fun isPlayerPage() = pageUrl.contains("/player")
}
