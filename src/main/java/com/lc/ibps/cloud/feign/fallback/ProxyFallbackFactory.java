/*
 * Fallback factory base class. For a failure, it resolves the interface named by
 * getClientClassName, which subclasses supply, for example the classes generated by
 * FeignClientFallbackProcessor. It returns a JDK dynamic proxy of that interface whose calls all
 * go to a FallbackInvocationHandler holding the failure. The static create methods check their
 * arguments and can also be called directly with a client type.
 */
package com.lc.ibps.cloud.feign.fallback;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.exception.BaseException;

import feign.hystrix.FallbackFactory;

import java.lang.reflect.Proxy;

import org.springframework.util.ClassUtils;

/**
 * 自定义fallback实现的工厂方法。
 */
public abstract class ProxyFallbackFactory implements FallbackFactory<Object> {
	
	/** 
	 * 创建代理执行器
	 * 
	 * @param <T>
	 * @param clientType
	 * @param invocationHandler
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T create(Class<T> clientType, FallbackInvocationHandler invocationHandler) {
		// The client type must be a non-null interface because java.lang.reflect.Proxy only
		// implements interfaces. The handler and its cause must be non-null because every proxied
		// call reads the cause.
		Assert.notNull(clientType, StateEnum.ERROR_PARAMETER_CLIENTTYPE_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_CLIENTTYPE_REQUIRED.getCode());
		Assert.isTrue(clientType.isInterface(), StateEnum.ERROR_PARAMETER_CLIENTTYPE_MUST_INTERFACE.getText(), StateEnum.ERROR_PARAMETER_CLIENTTYPE_MUST_INTERFACE.getCode());
		Assert.notNull(invocationHandler, StateEnum.ERROR_PARAMETER_INVOCATIONHANDLER_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_INVOCATIONHANDLER_REQUIRED.getCode());
		Assert.notNull(invocationHandler.getCause(), StateEnum.ERROR_PARAMETER_INVOCATIONHANDLER_GETCAUSE_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_INVOCATIONHANDLER_GETCAUSE_REQUIRED.getCode());
		// The proxy is defined in the interface's own class loader and implements only that
		// interface.
		return (T) Proxy.newProxyInstance(clientType.getClassLoader(), new Class[]{clientType}, invocationHandler);
	}
	
	public static <T> T create(Class<T> clientType, Throwable cause) {
		Assert.notNull(clientType, StateEnum.ERROR_PARAMETER_CLIENTTYPE_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_CLIENTTYPE_REQUIRED.getCode());
		Assert.notNull(cause, StateEnum.ERROR_PARAMETER_CAUSE_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_CAUSE_REQUIRED.getCode());
		return create(clientType, new FallbackInvocationHandler(clientType, cause));
	}

	/** 
	 * 创建fallback实例
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object create(Throwable cause) {
		// 只能产生具体的子类，因为需要确定接口方法。
		try {
			String clientClassName = getClientClassName();
			// A null loader means Spring's default class loader; an unknown name ends as
			// ERROR_SYSTEM_FALLBACK_NO_FOUND carrying that name.
			Class<?> clientType = ClassUtils.forName(clientClassName, null);
			// Each failure gets a new handler and proxy, so one fallback instance always reports
			// its own cause.
			return create((Class<Object>)clientType, cause);
		} catch (ClassNotFoundException e) {
			throw new BaseException(StateEnum.ERROR_SYSTEM_FALLBACK_NO_FOUND.getCode(), String.format(StateEnum.ERROR_SYSTEM_FALLBACK_NO_FOUND.getText(), getClientClassName()), getClientClassName());
		}
	}

	/** 
	 * 获取接口的名称
	 * 
	 * @return
	 */
	protected abstract String getClientClassName();

}
