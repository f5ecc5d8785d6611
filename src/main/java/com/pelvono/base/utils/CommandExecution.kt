package com.pelvono.base.utils

import android.util.Log
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlin.concurrent.thread

object CommandExecution {

  val TAG = "CommandExecution"
  val COMMAND_SU = "su"
  val COMMAND_SH = "sh"
  val COMMAND_EXIT = "exit\n"
  val COMMAND_LINE_END = "\n"

  /**
   * 执行单条命令
   */
  fun execCommand(command: String, isRoot: Boolean): CommandResult {
    return execCommand(arrayOf<String?>(command), isRoot)
  }

  /**
   * 执行命令并且输出结果
   */
  fun execCommand(commands: Array<String?>?, isRoot: Boolean): CommandResult {
    val commandResult = CommandResult()
    // Null or empty input returns result -1 and null messages without starting a process.
    if (commands == null || commands.isEmpty()) return commandResult

    var os: DataOutputStream? = null
    var process: Process? = null
    var successReader: BufferedReader? = null
    var errorReader: BufferedReader? = null

    try {
      // Every command goes through one su or sh session, so state such as the working directory
      // carries from one command to the next.
      process = Runtime.getRuntime().exec(if (isRoot) COMMAND_SU else COMMAND_SH)
      os = DataOutputStream(process!!.outputStream)
      for (command in commands) {
        // Null entries are skipped.
        if (command != null) {
          os.write(command.toByteArray())
          os.writeBytes(COMMAND_LINE_END)
          os.flush()
        }
      }

      // Without exit the shell keeps reading stdin, and waitFor would not return.
      os.writeBytes(COMMAND_EXIT)
      os.flush()

      val successResult = StringBuilder()
      val errorResult = StringBuilder()

      // Output is read while the shell runs, stderr on its own thread, so that neither pipe fills
      // up and blocks the shell before it exits.
      successReader = BufferedReader(InputStreamReader(process.inputStream))
      errorReader = BufferedReader(InputStreamReader(process.errorStream))
      val errors: BufferedReader = errorReader
      val errorThread = thread {
        try {
          var line: String? = errors.readLine()
          while (line != null) {
            errorResult.append(line).append(COMMAND_LINE_END)
            line = errors.readLine()
          }
        } catch (e: IOException) {
          Log.e(TAG, e.message ?: "")
        }
      }

      var line: String? = successReader.readLine()
      while (line != null) {
        // Every line gets a trailing newline, as the CommandResult doc states.
        successResult.append(line).append(COMMAND_LINE_END)
        line = successReader.readLine()
      }
      errorThread.join()
      // This is the shell's exit code. It stays -1 if an exception is thrown first.
      commandResult.result = process.waitFor()

      commandResult.successMsg = successResult.toString()
      commandResult.errorMsg = errorResult.toString()
      Log.i(TAG, commandResult.result.toString() + " | " + commandResult.successMsg + " | " + commandResult.errorMsg)
    } catch (e: IOException) {
      Log.e(TAG, e.message ?: "")
    } catch (e: Exception) {
      if (e.message != null) {
        Log.e(TAG, e.message!!)
      } else {
        e.printStackTrace()
      }
    } finally {
      try {
        os?.close()
        successReader?.close()
        errorReader?.close()
      } catch (e: IOException) {
        if (e.message != null) {
          Log.e(TAG, e.message!!)
        } else {
          e.printStackTrace()
        }
      }
      // The process is destroyed even on failure, after its streams are closed.
      process?.destroy()
    }
    return commandResult
  }

  /**
   * result of command
   *
   *
   * successMsg means return message of command, if its type is line, every line followed by '\n'
   * errorMsg means error message of command, if its type is line, every line followed by '\n'
   *
   */
  class CommandResult {
    /** Result of command  */
    var result: Int = -1
    /** success message of command result  */
    var successMsg: String? = null
    /** error message of command result  */
    var errorMsg: String? = null
  }
}
