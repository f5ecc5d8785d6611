package com.lannorio.arc_face.realm

import io.realm.Realm
import io.realm.RealmConfiguration

object RealmManager {
    private var realm: Realm? = null

    /**
     * The cached instance stays bound to the thread that first opened it.
     */
    fun getRealm():Realm{
        if (realm==null){
            val config = RealmConfiguration.Builder()
            // Schema changes wipe stored data instead of migrating it.
            config.deleteRealmIfMigrationNeeded()
            config.name("arc")
            realm = Realm.getInstance(config.build())
        }
        return realm!!
    }

    fun getNewRealm(): Realm =
        Realm.getInstance(RealmConfiguration.Builder().apply {
            deleteRealmIfMigrationNeeded()
            name("arc")
        }.build())
}
