/*
 * Argument checks that throw BaseException with the given state code and message when a condition
 * fails; notNull simply delegates to isTrue.
 */
package com.lc.ibps.base.core.exception;

/**
 * 参数断言，不满足时抛出BaseException。
 */
public abstract class Assert {

	public static void notNull(Object object, String message, int state) {
		isTrue(object != null, message, state);
	}

	public static void isTrue(boolean expression, String message, int state) {
		if (!expression) {
			throw new BaseException(state, message);
		}
	}
}
