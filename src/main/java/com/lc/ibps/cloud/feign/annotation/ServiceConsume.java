/*
 * Per-method Hystrix command settings for Feign client interfaces, retained at runtime. The
 * defaults DEFAULT and -1 mean that property is left unset.
 */
package com.lc.ibps.cloud.feign.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * FeignClient方法的HystrixCommand设置。
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceConsume {

	// 隔离策略，DEFAULT时不设置
	IsolationStrategy isolationStrategy() default IsolationStrategy.DEFAULT;

	// 超时毫秒数，不大于0时不设置
	int timeoutMills() default -1;

	// 信号量隔离时的最大并发数，不大于0时不设置
	int semaphoreMaxConcurrentRequests() default -1;

	/**
	 * 隔离策略，THREAD、SEMAPHORE与Hystrix的名称一致。
	 */
	enum IsolationStrategy {
		/**
		 * The processor test expects SEMAPHORE to also switch the command timeout off, so a
		 * timeout given alongside it yields no timeout key.
		 */
		DEFAULT, THREAD, SEMAPHORE
	}
}
