/*
 * Tells a Fuel download to write each response into a new temporary file named profileImage with a
 * .png suffix.
 */
package com.pelvirix.pelvirix.utilities

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response

import java.io.File

object ImageFileDestination : (Response, Request) -> File {
    override fun invoke(response: Response, request: Request): File {
        return File.createTempFile("profileImage", ".png")
    }
}
