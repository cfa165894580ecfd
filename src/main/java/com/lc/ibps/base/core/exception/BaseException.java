package com.lc.ibps.base.core.exception;

/**
 * 带状态码的运行时异常。
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int state;

	/**
	 * State stays 0 when only a cause is given.
	 */
	public BaseException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param state 状态码
	 * @param message 已格式化的信息
	 * @param args 信息的参数
	 */
	public BaseException(int state, String message, Object... args) {
		super(message);
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
