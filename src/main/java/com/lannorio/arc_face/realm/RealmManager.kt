/*
 * Opens the realm named "arc" with only the two arc models. realm reuses one lazily opened
 * instance, while newRealm opens a separate one on each read.
 */
package com.lannorio.arc_face.realm

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.annotations.RealmModule

/**
 * The "arc" realm's schema: SRModelModule is a library module, so no default module holds these.
 */
@RealmModule(classes = [ArcFaceModel::class, ArcMemberModel::class])
class ArcRealmModule

object RealmManager {
    private var cachedRealm: Realm? = null

    val realm: Realm
        get() {
            if (cachedRealm==null){
                val config = RealmConfiguration.Builder()
                // When the schema changes, the stored file is deleted instead of migrated, so all
                // saved faces and members are lost.
                config.deleteRealmIfMigrationNeeded()
                config.name("arc")
                config.modules(ArcRealmModule())
                cachedRealm = Realm.getInstance(config.build())
            }
            return cachedRealm!!
        }

    /**
     * Each access returns a new instance, which the caller has to close.
     */
    val newRealm: Realm
        get() = Realm.getInstance(RealmConfiguration.Builder().apply {
            deleteRealmIfMigrationNeeded()
            name("arc")
            modules(ArcRealmModule())
        }.build())
}
