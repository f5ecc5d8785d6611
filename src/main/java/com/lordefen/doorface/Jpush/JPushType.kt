package com.lordefen.doorface.Jpush

/**
 * Push command types, as the push message's text.
 */
object JPushType {
    const val QUERYCARD601 = "601"
    const val SYNCFEATURE602 = "602"
    const val UPLOADRECORD603 = "603"
    const val UPLOADDB604 = "604"
    const val UPLOADSYNCRECORD605 = "605"
    const val QUERYOPTION606 = "606"
    const val CLEAROPTION607 = "607"
    const val CLEARDB608 = "608"
    const val RESTART609 = "609"
    const val UPLOADPIC610 = "610"
    const val SETSCORE611 = "611"
    const val TEST612 = "612"
    const val LIVETHRESHOLD613 = "613"
    const val MATCHTHRESHOLD614 = "614"
    const val SETSECSCORE = "615"
    const val UPDATEAPK = "616"
    const val CLEARMARKDB = "617"
    const val UPDATEMARKDB = "618"
    const val CHANGEMATCHMODEL = "619"
    const val CHANGECAMERA = "620"
    const val CHANGEFACESEARCH = "621"
}
