/*
 * Checks that the annotation processor turns @ServiceConsume values on a client interface into
 * entries of the form hystrix.command.<Interface>#<method>().execution.<key>. It uses a real
 * FeignClientFactoryBean whose type field is set by reflection.
 */
package com.lc.ibps.cloud.feign.hystrix;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;
import com.lc.ibps.cloud.feign.annotation.ServiceConsume;
import com.lc.ibps.cloud.feign.annotation.ServiceConsume.IsolationStrategy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.util.ClassUtils;

class FeignHystrixAnnotationProptiesProcessorTest {

	interface SomeClient {
		@ServiceConsume(isolationStrategy = IsolationStrategy.THREAD, timeoutMills = 3000)
		void thread();

		@ServiceConsume(isolationStrategy = IsolationStrategy.SEMAPHORE, timeoutMills = 3000, semaphoreMaxConcurrentRequests = 5)
		void semaphore();

		void plain();
	}

	@Test
	void serviceConsumeFillsThePropertySource() throws Exception {
		// Created by class name; only its type field is set, and the processor is given a null
		// bean factory.
		Object factoryBean = BeanUtils.instantiateClass(ClassUtils.forName("org.springframework.cloud.openfeign.FeignClientFactoryBean", null));
		FeignClientFactoryBeanAccessor.setFieldValue(factoryBean, "type", SomeClient.class);
		HystrixCodingPropertySource source = new HystrixCodingPropertySource();
		new FeignHystrixAnnotationProptiesProcessor(source).processFeignClientBean(factoryBean, null);

		// containsOnly shows that plain() adds nothing and that THREAD with 3000 gives the
		// strategy and timeout keys. SEMAPHORE turns the timeout off, so its 3000 gives no timeout
		// key, while the limit of 5 is kept. Values are stored as the enum, Integer and Boolean
		// objects, not as strings.
		assertThat(source.getSource()).containsOnly(
				entry("thread", "isolation.strategy", IsolationStrategy.THREAD),
				entry("thread", "isolation.thread.timeoutInMilliseconds", 3000),
				entry("semaphore", "isolation.strategy", IsolationStrategy.SEMAPHORE),
				entry("semaphore", "timeout.enabled", false),
				entry("semaphore", "isolation.semaphore.maxConcurrentRequests", 5));
	}

	private static org.assertj.core.data.MapEntry<String, Object> entry(String method, String key, Object value) {
		return org.assertj.core.data.MapEntry.entry("hystrix.command.SomeClient#" + method + "().execution." + key, value);
	}
}
