/*
 * Holds Hystrix per-command property values in an in-memory map and exposes them to Spring as a
 * property source, so settings computed in code can be read like configured properties. Each
 * setter builds a key of the form hystrix.command.<Feign config key>.<property> and stores the
 * value under it. The source only joins the environment when setEnvironment is called, and then at
 * the lowest precedence.
 */
package com.lc.ibps.cloud.feign.hystrix;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.feign.annotation.ServiceConsume;

import feign.Feign;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

/**
 * HystrixCommand编码设置属性源
 */
public class HystrixCodingPropertySource extends MapPropertySource implements EnvironmentAware {

    private static final String HYSTRIX_PREFIX = "hystrix";

    /**
     * These suffixes follow Hystrix's execution property names and are appended after the command
     * key.
     */
    private static final String HYSTRIX_COMMAND_TIMEOUT_ENABLE = "execution.timeout.enabled";

    private static final String HYSTRIX_COMMAND_TIMEOUT_MILLS = "execution.isolation.thread.timeoutInMilliseconds";

    private static final String HYSTRIX_COMMAND_ISOLATION_STRATEGY = "execution.isolation.strategy";

    private static final String HYSTRIX_COMMAND_SEMAPHORE_MAXCONCURRENTREQUESTS = "execution.isolation.semaphore.maxConcurrentRequests";

    private Environment environment;

    public HystrixCodingPropertySource() {
        // The map starts empty and fills only through setCommandProperty; a later put for the same
        // key replaces the earlier value.
        super("hystrixCodingPropertySource", new HashMap<>());
    }

    public void setCommandIsolationStrategy(Class<?> targetType, Method method, ServiceConsume.IsolationStrategy isolationStrategy) {
        setCommandProperty(targetType, method, HYSTRIX_COMMAND_ISOLATION_STRATEGY, isolationStrategy);
    }

    public void setCommandSemaphoreMaxConcurrentRequests(Class<?> targetType, Method method, int semaphoreMaxRequest) {
        setCommandProperty(targetType, method, HYSTRIX_COMMAND_SEMAPHORE_MAXCONCURRENTREQUESTS, semaphoreMaxRequest);
    }

    public void setCommandTimeoutEnable(Class<?> targetType, Method method, boolean enable) {
        setCommandProperty(targetType, method, HYSTRIX_COMMAND_TIMEOUT_ENABLE, enable);
    }

    public void setCommandTimeoutMills(Class<?> targetType, Method method, int timeoutMills) {
        setCommandProperty(targetType, method, HYSTRIX_COMMAND_TIMEOUT_MILLS, timeoutMills);
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
        // addLast gives this source the lowest precedence, so the same key in any earlier source,
        // such as application configuration, wins over values set here. An environment that is not
        // configurable never sees these entries.
        if (this.environment instanceof ConfigurableEnvironment) {
            ((ConfigurableEnvironment) this.environment).getPropertySources().addLast(this);
        }
    }

    protected void setCommandProperty(Class<?> targetType, Method method, String propertyKey, Object value) {
        // Values are stored as given (enum, Integer or Boolean) and are not converted to strings.
        String key = generateCommandKey(targetType, method, propertyKey);
        source.put(key, value);
    }

    private String generateCommandKey(Class<?> targetType, Method method, String propertyKey) {
        // Example: method get(String) on interface UserClient with the strategy suffix gives
        // hystrix.command.UserClient#get(String).execution.isolation.strategy.
        return StringUtil.build(HYSTRIX_PREFIX, ".command.", Feign.configKey(targetType, method), ".", propertyKey);
    }
}
