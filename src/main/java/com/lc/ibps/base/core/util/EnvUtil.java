/*
 * Keeps the Spring Environment in a static field once this context initializer runs, so static
 * code can read typed properties before any bean exists.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * 应用环境属性工具类。
 *
 * <pre>
 * 	作为ApplicationContextInitializer在上下文刷新前持有Environment，
 * 	因此在BeanFactory后置处理阶段即可读取属性。
 * </pre>
 */
public class EnvUtil implements ApplicationContextInitializer<ConfigurableApplicationContext> {

	/**
	 * Null until initialize runs; until then getProperty returns defaultValue for every key.
	 */
	private static Environment environment;

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		environment = applicationContext.getEnvironment();
	}

	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return environment == null ? defaultValue : environment.getProperty(key, type, defaultValue);
	}
}
