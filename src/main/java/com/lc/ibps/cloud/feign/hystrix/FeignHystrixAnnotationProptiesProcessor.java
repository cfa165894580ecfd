/*
 * Walks every public method of a Feign client interface and turns its @ServiceConsume settings
 * into Hystrix command properties stored in the shared HystrixCodingPropertySource. The client
 * type is read reflectively from the factory bean's type field. Each annotated method then adds
 * isolation strategy, timeout and semaphore limit entries, keyed by that type and method.
 */
package com.lc.ibps.cloud.feign.hystrix;

import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;
import com.lc.ibps.cloud.feign.annotation.ServiceConsume;

import java.lang.reflect.Method;
import java.util.stream.Stream;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * 通过处理@ServiceConsume注解的HystrixCommand属性
 */
public class FeignHystrixAnnotationProptiesProcessor implements FeignClientBeanProcessor {

    private HystrixCodingPropertySource hystrixCodingPropertySource;

    public FeignHystrixAnnotationProptiesProcessor(HystrixCodingPropertySource hystrixCodingPropertySource) {
        this.hystrixCodingPropertySource = hystrixCodingPropertySource;
    }

    @Override
    public int processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory) {
        if (feignClientFactoryBean == null) {
            return 0;
        }

        Class<?> targetType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "type");

        Stream.of(targetType.getMethods()).forEach(m -> readCommandProperties(targetType, m));
        return 1;
    }

    private void readCommandProperties(Class<?> targetType, Method method) {
        ServiceConsume serviceConsume = method.getAnnotation(ServiceConsume.class);
        if (serviceConsume == null) {
            return;
        }

        ServiceConsume.IsolationStrategy isolationStrategy = serviceConsume.isolationStrategy();
        // DEFAULT writes no strategy key, so whatever strategy Hystrix is otherwise configured
        // with stays in force.
        if (!isolationStrategy.equals(ServiceConsume.IsolationStrategy.DEFAULT)) {
            hystrixCodingPropertySource.setCommandIsolationStrategy(targetType, method, isolationStrategy);
        }

        int timeoutMills = serviceConsume.timeoutMills();
        // Example: SEMAPHORE with timeoutMills 3000 disables the timeout and resets the local
        // value to -1, so the timeout key below is never written.
        if (isolationStrategy.equals(ServiceConsume.IsolationStrategy.SEMAPHORE)) {
            // 如果是信号量模式隔离，直接取消超时设置
            timeoutMills = -1;

            hystrixCodingPropertySource.setCommandTimeoutEnable(targetType, method, false);

            int semaphoreMaxConcurrentRequests = serviceConsume.semaphoreMaxConcurrentRequests();
            // Zero or negative limits are skipped and write no limit key.
            if (semaphoreMaxConcurrentRequests > 0) {
                hystrixCodingPropertySource.setCommandSemaphoreMaxConcurrentRequests(targetType, method, semaphoreMaxConcurrentRequests);
            }
        }

        // Only positive values are stored, so 0 or the -1 set above leaves the timeout key unset.
        if (timeoutMills > 0) {
            hystrixCodingPropertySource.setCommandTimeoutMills(targetType, method, timeoutMills);
        }
    }
}
