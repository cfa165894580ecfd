/*
 * Reflective get and set of a named field, searched through the bean's class and its superclasses
 * and made accessible before use. The tests use it on the type field of a Feign factory bean.
 */
package com.lc.ibps.cloud.feign;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * 通过反射读写FeignClientFactoryBean（包内可见）的字段。
 */
public abstract class FeignClientFactoryBeanAccessor {

	public static Object getFieldValue(Object bean, String field) {
		return ReflectionUtils.getField(findField(bean, field), bean);
	}

	public static void setFieldValue(Object bean, String field, Object value) {
		ReflectionUtils.setField(findField(bean, field), bean, value);
	}

	private static Field findField(Object bean, String name) {
		Field field = ReflectionUtils.findField(bean.getClass(), name);
		ReflectionUtils.makeAccessible(field);
		return field;
	}
}
