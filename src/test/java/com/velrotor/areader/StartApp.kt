/*
 * Starts a local server on port 8089 that holds one account. It then has Robolectric create the
 * app and take its launcher screen through setup, and prints the application and sign-in provider
 * classes, the screen's title and its visible views. show walks the view tree depth first from the
 * window's decor view.
 */
package com.velrotor.areader

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velrotor.reader.Application

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import standin.StandInServer

/**
 * The start of the app (see README.md): starts the stand-in server, has Robolectric build the
 * manifest's launcher activity with the manifest's application and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StandInServer(8089, listOf(StandInServer.Account("login-token", "verify-code", "reader@example.com", "reader-sub")))
        try {
            val application = RuntimeEnvironment.getApplication() as Application
            // The launch intent comes from the manifest's launcher entry. The !! makes the test
            // fail at once if the package declares none.
            val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(launcher, launch).setup().get()
            println("application: ${application.javaClass.name}, provider: ${application.authenticateManager.currentProvider.javaClass.name}")
            println("screen: ${activity.javaClass.name} \"${activity.title}\"")
            show(activity.window.decorView)
        } finally {
            // Stopping in finally frees port 8089 even when the app fails to start.
            server.stop()
        }
    }

    private fun show(view: View) {
        // isShown is false when the view or any ancestor is not visible, so a hidden group is
        // skipped along with all its children.
        if (!view.isShown) return
        if (view.id != View.NO_ID || view is TextView) {
            val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else "-"
            println("  $id ${view.javaClass.simpleName} ${(view as? TextView)?.text?.let { "\"$it\"" } ?: ""}")
        }
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { show(group.getChildAt(it)) } }
    }
}
