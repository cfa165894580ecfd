package com.lc.ibps.cloud.feign;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * FeignClientFactoryBean处理器。
 */
public interface FeignClientBeanProcessor {

	/**
	 * 处理FeignClientFactoryBean。
	 *
	 * @return 处理的数量
	 */
	int processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory);
}
