package com.velrotor.reader.login

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.velrotor.reader.Application

/**
 * The launcher: shows the login fragment of the current provider and hands activity results on to
 * it, since the fragment starts its screens through this activity.
 */
class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val provider = (application as Application).authenticateManager.currentProvider
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, provider.getLoginFragment())
                .commitNow()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.findFragmentById(android.R.id.content)?.onActivityResult(requestCode, resultCode, data)
    }
}
