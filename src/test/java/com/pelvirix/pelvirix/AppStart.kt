package com.pelvirix.pelvirix

import com.pelvirix.pelvirix.components.entry.RouterActivity
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The app's start in its host (build/start.sh runs it; surefire's default run leaves it out): the
 * launcher RouterActivity under AppDelegate, printing the screen it reaches.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val router = Robolectric.buildActivity(RouterActivity::class.java).setup().get()
        println("Started: " + router.javaClass.simpleName)
        println("Screen reached: " + (nextStarted(router, 30)?.component?.shortClassName ?: "none"))
    }
}
