/*
 * A Realm library module listing the three model classes that SRRealmHelper's configuration opens.
 */
package com.pelvono.base.realm_module

import com.pelvono.base.bean.BraceletRecordModel
import com.pelvono.base.bean.OfflineBraceletRecordModel
import com.pelvono.base.bean.PTModel
import io.realm.annotations.RealmModule

@RealmModule(classes = [BraceletRecordModel::class, PTModel::class, OfflineBraceletRecordModel::class], library = true)
class SRModelModule
