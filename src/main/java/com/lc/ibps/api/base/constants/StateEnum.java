/*
 * Status codes paired with Chinese message texts, read through getCode and getText. The 404, 502
 * and 503 entries use HTTP status numbers. The 6xxx entries are this library's own call and
 * argument errors.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码枚举。
 */
public enum StateEnum {

	REQUEST_404(404, "请求的资源不存在"),
	HYSTRIX_FALLBACK(502, "服务调用失败，已降级处理"),
	UNAVAILABLE_SERVICE(503, "服务不可用"),
	CLIENT_INVOKE_EXCEPTION(6001, "客户端调用异常"),
	CONNECT_ERROR(6002, "连接服务失败"),
	SOCKET_READ_TIMEOUT(6003, "读取服务响应超时"),
	HYSTRIX_TIMEOUT(6004, "服务调用超时"),
	HYSTRIX_THREAD_POOL_FULL(6005, "服务调用线程池已满"),
	HYSTRIX_CIRCUITBREAKER_OPEN(6006, "服务已熔断"),
	HYSTRIX_SEMAPHORE_NOT_ACQUIRED(6007, "服务调用未获取到信号量"),
	/**
	 * The two %s placeholders must be filled by a formatter before the text is shown, as must the
	 * single one in ERROR_SYSTEM_FALLBACK_NO_FOUND.
	 */
	ILLEGAL_METHOD_RETURN_VALUE(6008, "服务%s的返回值类型%s不是APIResult，无法降级"),
	ERROR_PARAMETER_CLIENTTYPE_REQUIRED(6101, "参数clientType不能为空"),
	ERROR_PARAMETER_CLIENTTYPE_MUST_INTERFACE(6102, "参数clientType必须是接口"),
	ERROR_PARAMETER_INVOCATIONHANDLER_REQUIRED(6103, "参数invocationHandler不能为空"),
	ERROR_PARAMETER_INVOCATIONHANDLER_GETCAUSE_REQUIRED(6104, "参数invocationHandler的原因不能为空"),
	ERROR_PARAMETER_CAUSE_REQUIRED(6105, "参数cause不能为空"),
	ERROR_SYSTEM_FALLBACK_NO_FOUND(6106, "找不到客户端%s，无法创建fallback");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
