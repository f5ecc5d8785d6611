/*
 * Lazily opens one cached Realm file, SRModel.realm, holding the module's models; a schema change
 * deletes the file instead of migrating it.
 */
package com.pelvono.base.utils

import com.pelvono.base.realm_module.SRModelModule
import io.realm.Realm
import io.realm.RealmConfiguration

object SRRealmHelper {

  private var realm: Realm? = null

  public fun getRealm(): Realm {
    if (null == realm) {
      var realmConfig = RealmConfiguration.Builder()
      realmConfig.deleteRealmIfMigrationNeeded()
      realmConfig.name("SRModel.realm")
      realmConfig.modules(SRModelModule())
      realm = Realm.getInstance(realmConfig.build())
    }

    return realm!!
  }
}
