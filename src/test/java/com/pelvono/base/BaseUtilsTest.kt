/*
 * Checks CommandExecution running shell commands and collecting their output and exit code, and
 * DateTimeHelper parsing dates and formatting the log date.
 */
package com.pelvono.base

import com.pelvono.base.utils.CommandExecution
import com.pelvono.serverapi.utils.DateTimeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BaseUtilsTest {
    @Test
    fun shellCommandsShareOneSessionAndReportOutputAndExitCode() {
        // cd / changes what pwd prints, so the commands share one shell; each output line ends in
        // a newline.
        val ok = CommandExecution.execCommand(arrayOf("cd /", "pwd", "echo done"), false)
        assertEquals(0, ok.result)
        assertEquals("/\ndone\n", ok.successMsg)
        val failed = CommandExecution.execCommand("ls /no-such-dir", false)
        // ls exits with 2 on a missing directory, and stderr names that directory.
        assertEquals(2, failed.result)
        assertEquals(true, failed.errorMsg!!.contains("no-such-dir"))
        // Outputs larger than a pipe holds come back whole.
        val large = CompletableFuture.supplyAsync { CommandExecution.execCommand(arrayOf("seq 30000", "seq 30000 >&2"), false) }
            .get(20, TimeUnit.SECONDS)
        // lines() yields one empty piece after the final newline, hence minus 1.
        assertEquals(listOf(0, 30000, 30000), listOf(large.result, large.successMsg!!.lines().size - 1, large.errorMsg!!.lines().size - 1))
    }

    @Test
    fun datesParseFromTheStartAndFormatForLogs() {
        // Parsing reads a date from the start of the string and ignores trailing text; an
        // unparsable string gives null.
        val date = DateTimeHelper.stringToDate("2026-12-18 trailing", "yyyy-MM-dd")!!
        assertEquals("20261218", SimpleDateFormat("yyyyMMdd").format(date))
        assertNull(DateTimeHelper.stringToDate("bad", "yyyy-MM-dd"))
        // The log date string is today's date as yyyyMMdd.
        assertEquals(SimpleDateFormat("yyyyMMdd").format(java.util.Date()), DateTimeHelper.getDateLogStr())
    }
}
