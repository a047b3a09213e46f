/*
 * Runnable that sets the activity's isDownloadingOta flag back to false.
 */
package com.lormefen.app

class ClearOtaDownloadingFlag(private val activity: MainActivity) : Runnable {
    override fun run() { activity.isDownloadingOta = false }
}
