/*
 * Reads the configuration query's result list: element 0 is the configuration, and elements 1 to 3
 * are organizations stored on appDelegate at levels 0 to 2. A null configuration is replaced by a
 * new one holding the default scan and search settings. Reports true once the list is read, and
 * false on an error or a non-list result.
 */
package com.pelvirix.pelvirix.utilities

import com.parse.ParseException
import com.parse.ParseObject
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.Constants

internal class SetConfigurationCallback(
        private val appDelegate: AppDelegate,
        private val completionHandler: (Boolean) -> Unit
) : (Any?, ParseException?) -> Unit {
    override fun invoke(configQueryResult: Any?, error: ParseException?) {
        if (error == null) {
            val results = configQueryResult as? ArrayList<*>

            if (results != null) {
                // first() throws on an empty list and indexes 1 and 2 are read without a size
                // check, so the list needs at least three entries.
                val configuration = results.first()

                if (configuration != null) {
                    appDelegate.setConfiguration(configuration as ParseObject)
                } else {
                    // The default object is built locally under class name configuration and is
                    // not saved here.
                    val config = ParseObject("configuration").apply {
                        put("scan", Constants.defaultScanConfiguration)
                        put("search", Constants.defaultSearchConfiguration)
                    }

                    appDelegate.setConfiguration(config)
                }

                if (results[1] != null) {
                    val organization = results[1] as ParseObject?
                    // The user's own organization also keeps its id, which the asset and person saves send.
                    val map = mapOf<String?, String?>(Pair("name", organization?.getString("name")!!), Pair("id", organization.objectId))
                    appDelegate.setUserOrganization(map, 0)
                }

                if (results[2] != null) {
                    val organization = results[2] as ParseObject?
                    val map = mapOf<String?, String?>(Pair("name", organization?.getString("name")!!))
                    appDelegate.setUserOrganization(map, 1)
                }

                // Only index 3 is checked against the size, so a three-entry list simply sets no
                // level 2 organization.
                if (results.size > 3 && results[3] != null) {
                    val organization = results[3] as ParseObject?
                    val map = mapOf<String?, String?>(Pair("name", organization?.getString("name")!!))
                    appDelegate.setUserOrganization(map, 2)
                }

                completionHandler.invoke(true)
            } else {
                completionHandler.invoke(false)
            }
        } else {
            completionHandler.invoke(false)
        }
    }
}
