/*
 * Holds read and write WirteReadSet lists, shaped like BackSet.
 */
package com.pelvono.base.bean

data class BorrowSet(
        val read_set: List<WirteReadSet>,
        val write_set: List<WirteReadSet>
)
