package com.common.pos.api.util.posutil;

public class ShellUtils extends com.common.pos.api.util.ShellUtils {
}
