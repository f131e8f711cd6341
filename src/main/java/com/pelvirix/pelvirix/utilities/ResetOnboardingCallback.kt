package com.pelvirix.pelvirix.utilities

import android.app.Activity

import com.parse.ParseException

/**
 * The reset runs in the background while the sign-up flow continues, so its result and error are
 * ignored.
 */
internal class ResetOnboardingCallback(
    private val context: Activity
) : (Any?, ParseException?) -> Unit {
    override fun invoke(result: Any?, error: ParseException?) {
    }
}
