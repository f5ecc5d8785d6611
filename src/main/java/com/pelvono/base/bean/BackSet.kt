/*
 * Pairs the read and write lists of WirteReadSet entries.
 */
package com.pelvono.base.bean

data class BackSet(
        val read_set: List<WirteReadSet>,
        val write_set: List<WirteReadSet>
)
