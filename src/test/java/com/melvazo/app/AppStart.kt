/*
 * The app's start under Robolectric, the Android host here: resolves the launcher activity from the
 * manifest as a launcher does, creates and shows it, and prints the texts on its screen. The plain
 * test command leaves it out; the README's start command runs it with -Dtest=AppStart.
 */
package com.melvazo.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val target = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        val activity = Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity::class.java), launch)
            .setup().get()
        println("${app.applicationInfo.loadLabel(app.packageManager)}: ${target.name}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        when (view) {
            is TextView -> println("${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
            is Spinner -> println("Spinner: ${view.selectedItem}")
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
