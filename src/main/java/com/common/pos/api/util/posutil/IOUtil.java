package com.common.pos.api.util.posutil;

public class IOUtil {

	static {
		System.loadLibrary("posutil");
	}

	public synchronized native static int set_TPS360_GPIO_10(int value);
}
