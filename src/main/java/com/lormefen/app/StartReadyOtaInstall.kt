package com.lormefen.app

import java.io.File

/**
 * This behaves the same as StartOtaInstall and launches the installer for targetFile.
 */
class StartReadyOtaInstall(private val activity: MainActivity, private val targetFile: File) : Runnable {
    override fun run() {
        activity.launchPackageInstaller(targetFile)
    }
}
