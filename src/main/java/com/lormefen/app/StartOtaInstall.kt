/*
 * Runnable that starts installing the given OTA file through the activity's package installer.
 */
package com.lormefen.app

import java.io.File

class StartOtaInstall(private val activity: MainActivity, private val targetFile: File) : Runnable {
    override fun run() {
        activity.launchPackageInstaller(targetFile)
    }
}
