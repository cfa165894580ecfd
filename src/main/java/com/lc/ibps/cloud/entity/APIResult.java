/*
 * Mutable result envelope with a numeric state, a cause code string, a message and a typed data
 * payload. It needs its implicit no-argument constructor because APIResultFactory instantiates it
 * reflectively.
 */
package com.lc.ibps.cloud.entity;

/**
 * 服务调用的返回结果。
 */
public class APIResult<T> {

	// 状态码
	private int state;
	// 原因代码
	private String cause;
	// 信息
	private String message;
	// 数据
	private T data;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
