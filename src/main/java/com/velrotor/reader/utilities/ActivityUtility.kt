package com.velrotor.reader.utilities

import android.content.Intent
import android.os.Bundle

object ActivityUtility {
    /**
     * The saved state's value first, else the intent's extra.
     */
    @Suppress("DEPRECATION")
    fun get(intent: Intent?, savedInstanceState: Bundle?, key: String): Any? =
        savedInstanceState?.get(key) ?: intent?.extras?.get(key)
}
