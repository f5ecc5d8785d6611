/*
 * Runs a command directly without a shell, reads its standard output into one string and prints
 * it. reboot sends the reboot command through this path.
 */
package com.pelvono.base.utils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object CMDHelper {

  public fun reboot() {
    shellExec("reboot")
  }

  public fun shellExec(cmd: String) {
    val runtime = Runtime.getRuntime()
    try {
      // exec splits cmd on whitespace and does not interpret shell syntax such as pipes.
      val process = runtime.exec(cmd)
      val bf = BufferedReader(InputStreamReader(process.inputStream))
      val sb = StringBuffer()
      var line: String? = bf.readLine()
      while (line != null) {
        // Line breaks are dropped, so the output lines run together.
        sb.append(line)
        line = bf.readLine()
      }
      bf.close()
      print(sb.toString())
    } catch (e: IOException) {
      e.printStackTrace()
    }
  }

}
