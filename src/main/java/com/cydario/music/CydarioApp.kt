/*
 * Application entry point that initializes the shared ServiceLocator once per process.
 */
package com.cydario.music

import android.app.Application

class CydarioApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
    }
}
