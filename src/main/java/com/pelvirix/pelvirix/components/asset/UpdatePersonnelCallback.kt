/*
 * Stores a fetched personnel list on the shared AppDelegate instance, overwriting any earlier
 * list, even with null.
 */
package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.AppDelegate

internal object UpdatePersonnelCallback : (ArrayList<Map<String, Any>>?) -> Unit {
    override fun invoke(listOfPersonnelFetched: ArrayList<Map<String, Any>>?) {
        AppDelegate.instance.availablePersonnel = listOfPersonnelFetched
    }
}
