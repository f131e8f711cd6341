package com.pelvirix.pelvirix.components.asset

import com.pelvirix.pelvirix.AppDelegate

internal object UpdatePersonnelCallback : (ArrayList<Map<String, Any>>) -> Unit {
    override fun invoke(listOfPersonnelFetched: ArrayList<Map<String, Any>>) {
        // The cast relabels the same list; its entries are not copied.
        AppDelegate.instance.availablePersonnel = listOfPersonnelFetched as ArrayList<MutableMap<String, Any>>
    }
}
