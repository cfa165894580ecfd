/*
 * Turns a failed Feign client call into an error result instead of an exception. Each call on the
 * proxied interface first finds the innermost cause of the stored failure. It maps that cause to a
 * reason code and message, logs them, and returns an instance of the method's APIResult return
 * type built with the fallback status. The two fields are shared by every call: clientType only
 * feeds Feign config keys, and cause can be swapped through setCause between calls. Calls declared
 * on Object run on the handler itself.
 */
package com.lc.ibps.cloud.feign.fallback;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.factory.APIResultFactory;
import com.netflix.client.ClientException;
import com.netflix.hystrix.HystrixCircuitBreaker;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.exception.HystrixTimeoutException;

import feign.Feign;
import feign.FeignException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FallbackInvocationHandler implements InvocationHandler{

	private final static Logger logger = LoggerFactory.getLogger(FallbackInvocationHandler.class);

	/**
	 * Used only to build Feign config keys, which serve as log text, as the Hystrix command key
	 * and as the service name in the reason message.
	 */
	private Class<?> clientType;
	/**
	 * Read on every call by resolveCauseReason, so it must be non-null before invoke runs;
	 * ProxyFallbackFactory.create asserts this.
	 */
	private Throwable cause;

	public FallbackInvocationHandler(Class<?> clientType, Throwable cause) {
		this.clientType = clientType;
		this.cause = cause;
	}

	// 获取原因
	public Throwable getCause(){
		return cause;
	}

	@Override
	final public Object invoke(@SuppressWarnings("unused") Object proxy, Method method, Object[] args) throws Throwable {
		// equals, hashCode and toString reach the handler object rather than being treated as
		// failed remote calls.
		if (method.getDeclaringClass().equals(Object.class)) {
			return method.invoke(this, args);
		}
		// Any error while building the fallback value is logged with the config key. This includes
		// the BaseException thrown for a non-APIResult return type. Runtime exceptions are
		// rethrown unchanged and checked ones are wrapped in BaseException.
		try {
			// 用于描述原因方法类型
			CauseReason reason = resolveCauseReason(method);
			// 输出异常信息
			logger.error(reason.asString(), cause);
			// 封装到APIResult内部，返回调用方。
			return getReturnValue(method, reason);
		} catch (Throwable e){
			// 记录异常后直接抛出。
			String configKey = Feign.configKey(clientType, method);
			logger.error("服务：{}的fallback方式出现异常，{}", configKey, e.getMessage(), e);
			if(e instanceof RuntimeException){
				throw (RuntimeException) e;
			}
			throw new BaseException(e);
		}
	}
	
	// 设置原因
	public void setCause(Throwable cause){
		this.cause = cause;
	}
	
	/**
	 * 获取错误时响应结果的返回值。
	 * 
	 * @param method
	 * @param reason
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Object getReturnValue(Method method, CauseReason reason){
		Class<?> returnType = method.getReturnType();
		// Only APIResult or a subtype can be produced; a method returning void, String or anything
		// else ends in ILLEGAL_METHOD_RETURN_VALUE.
		if(APIResult.class.isAssignableFrom(returnType)){
			return APIResultFactory.build((Class<? extends APIResult>)returnType, reason.getStatus(), reason.getReasonCode(), reason.getMessage());
		}
		throw new BaseException(StateEnum.ILLEGAL_METHOD_RETURN_VALUE.getCode(), String.format(StateEnum.ILLEGAL_METHOD_RETURN_VALUE.getText(), Feign.configKey(clientType, method), returnType.getName()), Feign.configKey(clientType, method), returnType.getName());
	}

	/**
	 * 检查断路器打开情况
	 */
	private boolean circuitBreakerIsOpen(Method method) {
		String methodName = Feign.configKey(clientType, method);
		// The breaker is looked up under the Feign config key; when no breaker exists under that
		// key, the method is reported as closed.
		HystrixCommandKey commandKey = HystrixCommandKey.Factory.asKey(methodName);
		HystrixCircuitBreaker circuitBreaker = HystrixCircuitBreaker.Factory
				.getInstance(commandKey);
		boolean isOpen = (circuitBreaker != null) ? circuitBreaker.isOpen() : false;
		if(logger.isDebugEnabled()){
			logger.debug("方法：{}，熔断状态：{}！", methodName, isOpen);
		}
		return isOpen;
	}

	/**
	 * 找到错误根源。
	 * 
	 * @param cause
	 * @return
	 */
	private Throwable findCause(Throwable cause) {
		// Walks down the cause chain until a throwable has no cause or names itself as its cause;
		// for example, RuntimeException wrapping ClientException wrapping ConnectException yields
		// the ConnectException.
		if (cause.getCause() == null) {
			return cause;
		}
		if (cause.getCause().equals(cause)) {
			return cause;
		}
		return findCause(cause.getCause());
	}

	/**
	 * 解析原因对象。
	 * 
	 * @param method
	 * @return
	 */
	private CauseReason resolveCauseReason(Method method) {
		// 默认错误码
		String reasonCode = StringUtil.build(StateEnum.CLIENT_INVOKE_EXCEPTION.getCode(), "");
		// 默认错误信息
		String message = cause.getMessage();

		// The default message comes from the outer cause, while classification uses the root, so
		// unmatched cases keep the outer text.
		Throwable realCause = findCause(cause);
		
		// 连接异常
		if (realCause instanceof ConnectException) {
			reasonCode = StringUtil.build(StateEnum.CONNECT_ERROR.getCode(), "");
			message = StateEnum.CONNECT_ERROR.getText();
		}
		// socket read timeout exception
		else if (realCause instanceof SocketTimeoutException) {
			reasonCode = StringUtil.build(StateEnum.SOCKET_READ_TIMEOUT.getCode(), "");
			// Unlike the other mapped cases, the read timeout keeps the original message after the
			// fixed text.
			message = StringUtil.build(StateEnum.SOCKET_READ_TIMEOUT.getText(), ":", message);
		}
		else {
			String realCauseMessage =realCause.getMessage();
			if(realCause instanceof ClientException){
				// Only this exact load-balancer text changes the code; the service name is the
				// text after the first colon, so "...for client: user-service" gives
				// "user-service". Other ClientExceptions keep the default code.
				if (realCauseMessage.startsWith("Load balancer does not have available server for client")) {
					reasonCode = StringUtil.build(StateEnum.UNAVAILABLE_SERVICE.getCode(), "");
					String serviceName = realCauseMessage.split(":")[1];
					message = StringUtil.build("服务", serviceName.trim(), "不可用，原因：", message);
				} 
			} 
			else if(realCause instanceof HystrixTimeoutException){
				reasonCode = StringUtil.build(StateEnum.HYSTRIX_TIMEOUT.getCode(), "");
				message = StateEnum.HYSTRIX_TIMEOUT.getText();
			} 
			else if(realCause instanceof RejectedExecutionException){
				reasonCode = StringUtil.build(StateEnum.HYSTRIX_THREAD_POOL_FULL.getCode(), "");
				message = StateEnum.HYSTRIX_THREAD_POOL_FULL.getText();
			} 
			// 框架调用错误
			else if(realCause instanceof FeignException){
				int status = ((FeignException)realCause).status();
				// Only a 404 status gets its own code; every other status keeps the default code
				// and the outer message.
				switch (status) {
					case 404:
						reasonCode = StringUtil.build(StateEnum.REQUEST_404.getCode(), "");
						message = StateEnum.REQUEST_404.getText();
						break;
					default:
				}
			} 
			else if (realCause instanceof RuntimeException) {
				// An open breaker wins over the semaphore message check.
				if(circuitBreakerIsOpen(method)) {
					reasonCode = StringUtil.build(StateEnum.HYSTRIX_CIRCUITBREAKER_OPEN.getCode(), "");
					message = StateEnum.HYSTRIX_CIRCUITBREAKER_OPEN.getText();
				} 
				else if("could not acquire a semaphore for execution".equals(realCauseMessage)) {
					reasonCode = StringUtil.build(StateEnum.HYSTRIX_SEMAPHORE_NOT_ACQUIRED.getCode(), "");
					message = StateEnum.HYSTRIX_SEMAPHORE_NOT_ACQUIRED.getText();
				}
			}
		}
		String configKey = Feign.configKey(clientType, method);
		// The config key is prefixed for every case, so the load-balancer case ends up naming both
		// the client method and the service.
		return new CauseReason(reasonCode, StringUtil.build("服务", configKey, "不可用，原因：", message));
	}

	/**
	 * 原因对象。
	 */
	public static class CauseReason {
		// 状态码。
		private Integer status = StateEnum.HYSTRIX_FALLBACK.getCode();
		// 原因代码。
		private String reasonCode;
		// 原因描述。
		private String message;

		public CauseReason(String reasonCode, String message) {
			super();
			this.reasonCode = reasonCode;
			this.message = message;
		}

		// 转字符串
		public String asString() {
			return toString();
		}

		public String getMessage() {
			return message;
		}

		public String getReasonCode() {
			return reasonCode;
		}

		public Integer getStatus() {
			return status;
		}

		public void setStatus(Integer status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Gives "reasonCode-message", which invoke logs through asString.
			return StringUtil.build(reasonCode, "-", message);
		}

	}
}
