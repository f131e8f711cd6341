/*
 * Stores the organization query's list on appDelegate through setPlatformOrganizations and reports
 * true; an error or a non-list result reports false without storing anything.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException
import com.pelvirix.pelvirix.AppDelegate

internal class SetOrganizationsCallback(
        private val appDelegate: AppDelegate,
        private val completionHandler: (Boolean) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(orgQueryResult: Any?, error: ParseException?) {
        if (error == null) {
            val results = orgQueryResult as? ArrayList<*>

            if (results != null) {
                appDelegate.setPlatformOrganizations(results)
                completionHandler.invoke(true)
            } else {
                completionHandler.invoke(false)
            }
        } else {
            completionHandler.invoke(false)
        }
    }
}
