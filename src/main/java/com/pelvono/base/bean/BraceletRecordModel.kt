/*
 * Realm-stored record of a bracelet card action, keyed by its creation time in milliseconds. The
 * record type is persisted as its enum name string and exposed through recordType; new records
 * start as FETCH with today's date.
 */
package com.pelvono.base.bean

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class BraceletRecordModel : RealmObject() {
    enum class RecordType {
        FETCH,
        GIVE_BACK,
        FETCH_SUCCESS,
        FETCH_FAIL,
        GIVE_BACK_WAIT,
        GIVE_BACK_SUCCESS,
        GIVE_BACK_FAIL,
        GIVE_BACK_CALLBACK_FAIL,
        GIVE_BACK_FAILURE_WAITSUCCESS
    }

    @PrimaryKey
    var timestamp: Long = 0

    var cardNo: String = ""
    var createDate: String = ""
    private var type = ""
    /**
     * The getter uses valueOf, so a stored name that matches no constant throws.
     */
    var recordType: RecordType
        get() = RecordType.valueOf(type)
        set(value) {
            type = value.name
        }

    init {
        type = RecordType.FETCH.name
        cardNo = ""
        createDate = ""
        val currentDate = Date()
        val simpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        timestamp = currentDate.time
        createDate = simpleDateFormat.format(currentDate)
    }

}
