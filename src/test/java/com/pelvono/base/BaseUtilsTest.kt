package com.pelvono.base

import com.pelvono.base.utils.CommandExecution
import com.pelvono.serverapi.utils.DateTimeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class BaseUtilsTest {
    @Test
    fun shellCommandsShareOneSessionAndReportOutputAndExitCode() {
        val ok = CommandExecution.execCommand(arrayOf("cd /", "pwd", "echo done"), false)
        assertEquals(0, ok.result)
        assertEquals("/\ndone\n", ok.successMsg)
        val failed = CommandExecution.execCommand("ls /no-such-dir", false)
        assertEquals(2, failed.result)
        assertEquals(true, failed.errorMsg!!.contains("no-such-dir"))
    }

    @Test
    fun datesParseFromTheStartAndFormatForLogs() {
        val date = DateTimeHelper.stringToDate("2026-12-18 trailing", "yyyy-MM-dd")!!
        assertEquals("20261218", SimpleDateFormat("yyyyMMdd").format(date))
        assertNull(DateTimeHelper.stringToDate("bad", "yyyy-MM-dd"))
        assertEquals(SimpleDateFormat("yyyyMMdd").format(java.util.Date()), DateTimeHelper.getDateLogStr())
    }
}
