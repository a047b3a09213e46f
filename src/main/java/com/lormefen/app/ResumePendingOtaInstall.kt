/*
 * Runnable that passes a pending OTA file to the activity's package installer.
 */
package com.lormefen.app

import java.io.File

class ResumePendingOtaInstall(private val activity: MainActivity, private val file: File) : Runnable {
    override fun run() { activity.launchPackageInstaller(file) }
}
