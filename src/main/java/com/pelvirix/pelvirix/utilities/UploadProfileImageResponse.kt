/*
 * Hands the upload reply body, decoded as UTF-8 text, to completionHandler, or null when Fuel
 * gives no data. The error is not forwarded, so null is the only sign of failure.
 */
package com.pelvirix.pelvirix.utilities

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class UploadProfileImageResponse(
        private val completionHandler: (String?) -> Unit
) : (Request, Response, Result<ByteArray, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        val (uploadData, err) = result

        if (uploadData != null) {
            val data = String(uploadData, Charsets.UTF_8)
            completionHandler.invoke(data)
        } else {
            completionHandler.invoke(null)
        }
    }
}
