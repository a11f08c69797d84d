package com.jalralia.agridoctor.start

import android.content.Intent
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start (not a test): opens the app on Robolectric's phone as its launcher would, against the
 * backend stand-in, lets the splash delay pass on the phone's clock and prints the screen reached.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Phone.connect()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.jalralia.agridoctor")
        var screen = Phone.launch(launcher)
        Phone.pass(7)
        while (true) screen = Phone.next(screen) ?: break
        println(Phone.describe(screen))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
