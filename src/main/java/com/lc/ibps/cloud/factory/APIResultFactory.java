/*
 * Creates an APIResult or a subtype by reflection and sets state, cause and message, leaving data
 * null.
 */
package com.lc.ibps.cloud.factory;

import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.beans.BeanUtils;

/**
 * APIResult工厂。
 */
public abstract class APIResultFactory {

	@SuppressWarnings("rawtypes")
	public static <R extends APIResult> R build(Class<R> type, Integer state, String cause, String message) {
		R result = BeanUtils.instantiateClass(type);
		// state is unboxed here, so a null state throws NullPointerException.
		result.setState(state);
		result.setCause(cause);
		result.setMessage(message);
		return result;
	}
}
