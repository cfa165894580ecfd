/*
 * Registers the Feign extension beans and enables binding of SecrectConfig. The bean factory
 * post-processor hands each Feign factory bean to whichever of these beans implement
 * FeignClientBeanProcessor. The single HystrixCodingPropertySource is shared with the annotation
 * processor, which writes into it.
 */
package com.lc.ibps.cloud.feign;

import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.cloud.feign.fallback.FeignClientFallbackProcessor;
import com.lc.ibps.cloud.feign.hystrix.FeignHystrixAnnotationProptiesProcessor;
import com.lc.ibps.cloud.feign.hystrix.HystrixCodingPropertySource;
import com.lc.ibps.cloud.feign.interceptor.GlobalFeignInterceptor;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * FeignClient自动配置：默认fallback、https、@ServiceConsume属性与全局拦截器。
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(SecrectConfig.class)
public class FeignClientAutoConfiguration {

	/**
	 * Static, so Spring can create this post-processor without first instantiating the
	 * configuration class. A BeanFactoryPostProcessor needs this because it runs before ordinary
	 * beans are created.
	 */
	@Bean
	public static FeignClientBeanFactoryPostProcessor feignClientBeanFactoryPostProcessor() {
		return new FeignClientBeanFactoryPostProcessor();
	}

	@Bean
	public HystrixCodingPropertySource hystrixCodingPropertySource() {
		return new HystrixCodingPropertySource();
	}

	@Bean
	public FeignClientFallbackProcessor feignClientFallbackProcessor() {
		return new FeignClientFallbackProcessor();
	}

	/**
	 * Receives the HystrixCodingPropertySource bean declared above, so the command properties it
	 * writes land in that same source.
	 */
	@Bean
	public FeignHystrixAnnotationProptiesProcessor feignHystrixAnnotationProptiesProcessor(HystrixCodingPropertySource hystrixCodingPropertySource) {
		return new FeignHystrixAnnotationProptiesProcessor(hystrixCodingPropertySource);
	}

	@Bean
	public GlobalFeignInterceptor globalFeignInterceptor() {
		return new GlobalFeignInterceptor();
	}
}
