/*
 * String helpers. build concatenates parts through StringBuilder, so a null part appears as the
 * text null. The blank checks treat null, empty and whitespace-only strings as blank.
 */
package com.lc.ibps.base.core.util.string;

import org.springframework.util.StringUtils;

/**
 * 字符串工具类。
 */
public abstract class StringUtil {

	// 拼接各部分
	public static String build(Object... parts) {
		StringBuilder builder = new StringBuilder();
		for (Object part : parts) {
			builder.append(part);
		}
		return builder.toString();
	}

	public static boolean isBlank(String str) {
		return !StringUtils.hasText(str);
	}

	public static boolean isNotBlank(String str) {
		return StringUtils.hasText(str);
	}
}
