package com.common.pos.api.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ShellUtils {

	public static class CommandResult {
		public int result;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}

	public static CommandResult execCommand(String command, boolean isRoot) {
		return execCommand(new String[]{command}, isRoot);
	}

	/**
	 * Runs the commands in one shell, su when isRoot. result is the shell's exit code, or -1 when
	 * it could not run; the output lines are joined by "\n" with no trailing newline.
	 */
	public static CommandResult execCommand(String[] commands, boolean isRoot) {
		try {
			Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			for (String command : commands) {
				os.write(command.getBytes());
				os.writeBytes("\n");
			}
			os.writeBytes("exit\n");
			os.close();
			String successMsg = read(process.getInputStream());
			String errorMsg = read(process.getErrorStream());
			return new CommandResult(process.waitFor(), successMsg, errorMsg);
		} catch (Exception e) {
			e.printStackTrace();
			return new CommandResult(-1, null, null);
		}
	}

	private static String read(InputStream stream) throws Exception {
		List<String> lines = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		reader.close();
		return String.join("\n", lines);
	}
}
