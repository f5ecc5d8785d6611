package com.pelvono.base.bean

import io.realm.RealmObject

/**
 * Bracelet record kept while offline; part of SRModelModule's schema, not otherwise read here.
 */
open class OfflineBraceletRecordModel : RealmObject()
