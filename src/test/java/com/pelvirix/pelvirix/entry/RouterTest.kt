package com.pelvirix.pelvirix.entry

import com.pelvirix.pelvirix.AppTest
import com.pelvirix.pelvirix.components.entry.LoginActivity
import com.pelvirix.pelvirix.components.entry.RouterActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class RouterTest : AppTest() {
    @Test
    fun launcherWithNoUserHandsOverToLogin() {
        val router = Robolectric.buildActivity(RouterActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, nextStarted(router)?.component?.className)
    }
}
