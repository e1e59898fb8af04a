package com.cydario.music.ui.screens

import com.cydario.music.ServiceLocator

/**
 * Runs a full scan through the scanner in ServiceLocator and suspends until that call returns.
 */
suspend fun fullScanAfterTreeLaunch() {
    ServiceLocator.scanner.fullScan()
}
