/*
 * During bean-factory post-processing, finds every bean definition whose class name is OpenFeign's
 * FeignClientFactoryBean. It fetches that factory bean itself and passes it, with the bean
 * factory, to each FeignClientBeanProcessor bean. Processors therefore see and can change a
 * client's factory before its proxy is built.
 */
package com.lc.ibps.cloud.feign;

import java.util.Collection;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * 将每个FeignClientFactoryBean交给所有FeignClientBeanProcessor处理。
 *
 * <pre>
 * 	FeignClientFactoryBean在推断bean类型时即被提前创建，BeanPostProcessor处理不到，
 * 	因此在BeanFactory后置处理阶段取出工厂bean本身进行处理。
 * </pre>
 */
public class FeignClientBeanFactoryPostProcessor implements BeanFactoryPostProcessor {

	private static final String FEIGN_CLIENT_FACTORY_BEAN = "org.springframework.cloud.openfeign.FeignClientFactoryBean";

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		// getBeansOfType creates the processor beans early, at this stage. The counts returned by
		// processFeignClientBean are ignored.
		Collection<FeignClientBeanProcessor> processors = beanFactory.getBeansOfType(FeignClientBeanProcessor.class).values();
		for (String beanName : beanFactory.getBeanDefinitionNames()) {
			if (FEIGN_CLIENT_FACTORY_BEAN.equals(beanFactory.getBeanDefinition(beanName).getBeanClassName())) {
				// The & prefix returns the FactoryBean instance itself rather than the client
				// proxy it produces.
				Object feignClientFactoryBean = beanFactory.getBean(BeanFactory.FACTORY_BEAN_PREFIX + beanName);
				processors.forEach(processor -> processor.processFeignClientBean(feignClientFactoryBean, beanFactory));
			}
		}
	}
}
