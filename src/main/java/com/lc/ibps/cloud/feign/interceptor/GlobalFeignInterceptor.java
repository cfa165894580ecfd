/*
 * Prepares every outgoing Feign request with authentication and tracing data. When the calling
 * thread has a bound servlet request, selected authorization headers are copied from it, and
 * access_token or secret request attributes become query parameters. Any token or trace id still
 * missing is then filled from ContextUtil. The inner-call secret header is always added, and
 * log-saving endpoints also get an anonymous secret header. Header presence is tested
 * case-insensitively, and token and secret values are masked in logs.
 */
package com.lc.ibps.cloud.feign.interceptor;

import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.config.SecrectConfig;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Enumeration;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 全局拦截器。
 *
 * <pre>
 * 	全局请求拦截器。
 * </pre>
 */
public class GlobalFeignInterceptor implements RequestInterceptor {

	/**
	 * 日志
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(GlobalFeignInterceptor.class);

	/**
	 * Injected lazily, so the config bean is resolved on first use in apply rather than when this
	 * interceptor is created.
	 */
	@Autowired
	@Lazy
	private SecrectConfig secrectConfig;

	public GlobalFeignInterceptor(){
		LOGGER.debug(this.getClass().getName() + " initial.");
	}

	@Override
	public  void apply(RequestTemplate requestTemplate) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("<=========================== start set global default header ===========================>");
			LOGGER.debug("== feign thread id: {}.", Thread.currentThread().getId());
		}
		// Null when the current thread has no request bound to RequestContextHolder, for example
		// outside a servlet request; copying is then skipped and only the fallbacks below apply.
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (null == attributes) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("== ServletRequestAttributes is null.");
			}
		} else {
			HttpServletRequest request = attributes.getRequest();
			//反应链的第一个请求头复制过来
			Enumeration<String> headerNames = request.getHeaderNames();
			if(headerNames != null){
				while(headerNames.hasMoreElements()) {
					String name = headerNames.nextElement();
					String values = request.getHeader(name);
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("== parent request header name:{} values:{}.", name, mask(name, values));
					}
					// Only these four headers are forwarded, matched case-insensitively; all other
					// parent headers are ignored.
					if("X-Authorization-access_token".equalsIgnoreCase(name) || "X-Authorization-access-token".equalsIgnoreCase(name) || "X-Authorization-secret".equalsIgnoreCase(name) || "X-Authorization-traceid".equalsIgnoreCase(name)){
						// A header already on the template is kept, so the parent value does not
						// replace it.
						if(hasNotHeader(requestTemplate, name)){
							requestTemplate.header(name, values);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("== set global default header name:{} values:{}.", name, mask(name, values));
							}
						}
					}
				}
			}

			//把父请求属性中的access_token、secret作为查询参数复制过来
			Enumeration<String> attributeNames = request.getAttributeNames();
			if(attributeNames != null){
				while(attributeNames.hasMoreElements()) {
					String name = attributeNames.nextElement();
					Object values = request.getAttribute(name);
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("== parent request parameter name:{} values:{}.", name, mask(name, values));
					}

					// Query parameters are added without a presence check and take the string form
					// of the attribute value.
					if("access_token".equalsIgnoreCase(name) || "secret".equalsIgnoreCase(name)){
						requestTemplate.query(name, values.toString());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("== set global default header name:{} values:{}.", name, mask(name, values));
						}
					}
				}
			}
		}

		// Runs after copying, so a token taken from the parent request takes priority over the
		// context value.
		if(hasNotHeader(requestTemplate, "X-Authorization-access_token")){
			//未从父请求复制到token时，从上下文中获取并设置
			requestTemplate.header("X-Authorization-access_token", ContextUtil.getCurrentAccessToken());
		}
		
		if(hasNotHeader(requestTemplate, "X-Authorization-traceid")){
			//未从父请求复制到traceid时，从上下文中获取并设置
			requestTemplate.header("X-Authorization-traceid", ContextUtil.getTraceId());
		}

		// 设置内部调用标识
		String innerSecrectValue = secrectConfig.getInnerSecretValue();
		// Added on every call, even when no servlet request is bound.
		requestTemplate.header("X-Authorization-inner", innerSecrectValue);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("== set global default header name:{} values:{}.", "X-Authorization-inner", "******");
		}


		//如果是日志保存操作（log/apiInvoke、log/log/save、log/log/saveLogs），就使用匿名给请求头添加一个标识
		String uri =  requestTemplate.url();
		// Matching is on the URL suffix, so a url ending in /log/log/saveLogs gets the anonymous
		// header through the third test; the log/log/save test does not match it because endsWith
		// needs the exact ending.
		if(uri.endsWith("log/apiInvoke") || uri.endsWith("log/log/save") || uri.endsWith("log/log/saveLogs")){
			String anonymousSecrectValue = secrectConfig.getAnonymousSecretValue();
			requestTemplate.header("X-Authorization-anonymous", anonymousSecrectValue);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("== set global default header name:{} values:{}.", "X-Authorization-anonymous", "******");
			}
		}


		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("<=========================== end set global default header ===========================>");
		}
	}


	// access_token、secret的值在日志中以******代替
	private Object mask(String name, Object values) {
		// Lowercasing makes the check case-insensitive: X-Authorization-access_token and
		// X-Authorization-secret are masked, while X-Authorization-traceid is logged as is.
		String lowerName = name.toLowerCase();
		if(lowerName.endsWith("access_token") || lowerName.endsWith("access-token") || lowerName.endsWith("secret")){
			return "******";
		}
		return values;
	}

	private boolean hasNotHeader(RequestTemplate requestTemplate,  String name) {
		return !hasHeader(requestTemplate, name);
	}

	private boolean hasHeader(RequestTemplate requestTemplate,  String name) {
		// Scans every name with equalsIgnoreCase, so Authorization and authorization count as the
		// same header.
		Set<String> headerNames = requestTemplate.headers().keySet();
		for (String headerName : headerNames) {
			if(headerName.equalsIgnoreCase(name)){
				return true;
			}
		}
		return false;
	}
}
