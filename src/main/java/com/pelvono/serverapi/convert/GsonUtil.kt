/*
 * Holds one shared Gson whose Map<String, Any?> handling goes through MapTypeAdapter, plus thin
 * fromJson and toJson wrappers over it. MapTypeAdapter walks the JSON token stream recursively. It
 * builds ArrayLists, insertion-ordered LinkedTreeMaps and plain values, and returns a whole number
 * as Long and any other number as Double.
 */
package com.pelvono.serverapi.convert

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException

object GsonUtil {

    /**
     * Registered only for the exact Map<String, Any?> type; all other types use Gson's default
     * adapters.
     */
    @JvmStatic
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(
            object : TypeToken<Map<String, Any?>?>() {}.type, MapTypeAdapter()
        )
        .create()


    /**
     * fromJson
     */
    @JvmStatic
    fun <T> fromJson(json: String, typeToken: TypeToken<T>): T {
        return gson.fromJson(json, typeToken.type)
    }

    /**
     * fromJson
     */
    @JvmStatic
    fun <T> fromJson(json: String, clazz: Class<T>): T {
        return gson.fromJson(json, clazz)
    }

    /**
     * toJson
     */
    @JvmStatic
    inline fun <reified T> toJson(obj: T): String = gson.toJson(obj, T::class.java)

    class MapTypeAdapter : TypeAdapter<Any>() {
        @Throws(IOException::class)
        override fun read(`in`: JsonReader): Any? {
            // Each call consumes exactly one complete value, so the array and object branches call
            // read again for every element.
            val token: JsonToken = `in`.peek()
            // Tokens such as END_ARRAY or NAME at this position throw IllegalStateException.
            return when (token) {
                JsonToken.BEGIN_ARRAY -> {
                    val list: MutableList<Any?> = ArrayList()
                    `in`.beginArray()
                    while (`in`.hasNext()) {
                        list.add(read(`in`))
                    }
                    `in`.endArray()
                    list
                }
                JsonToken.BEGIN_OBJECT -> {
                    val map: MutableMap<String, Any?> = LinkedTreeMap()
                    `in`.beginObject()
                    while (`in`.hasNext()) {
                        map[`in`.nextName()] = read(`in`)
                    }
                    `in`.endObject()
                    map
                }
                JsonToken.STRING -> `in`.nextString()
                // Every number is read as a Double first; e.g. 42 becomes 42L, 2.5 stays 2.5, and
                // 1e20 exceeds Long.MAX_VALUE so it stays a Double. The return here leaves read
                // directly.
                JsonToken.NUMBER -> {

                    /**
                     * 改写数字的处理逻辑，将数字值分为整型与浮点型。
                     */
                    val dbNum: Double = `in`.nextDouble()

                    // 数字超过long的最大值，返回浮点类型
                    return if (dbNum > Long.MAX_VALUE) {
                        dbNum
                    } else {

                        // 判断数字是否为整数值
                        val lngNum: Long = dbNum.toLong()
                        // toLong drops any fraction, so a non-whole value fails this comparison
                        // and the Double is kept.
                        if (dbNum == lngNum.toDouble()) {
                            lngNum
                        } else {
                            dbNum
                        }
                    }
                }
                JsonToken.BOOLEAN -> `in`.nextBoolean()
                JsonToken.NULL -> {
                    `in`.nextNull()
                    null
                }
                else -> throw IllegalStateException()
            }
        }

        @Throws(IOException::class)
        override fun write(out: JsonWriter, value: Any) {
            // Ignore
        }
    }

}
