/*
 * Declares a separate activity class that inherits all of MainActivity's setup unchanged.
 */
package com.cydario.music

class LauncherDiscActivity : MainActivity()
