/*
 * Reads the access token and trace id from the servlet request bound to the current thread. With
 * no bound request, the token is null and a new trace id is made.
 */
package com.lc.ibps.base.web.context;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前请求上下文工具类。
 */
public abstract class ContextUtil {

	// 当前请求的访问令牌：请求头优先，其次请求参数；不在请求中时为null
	public static String getCurrentAccessToken() {
		HttpServletRequest request = getRequest();
		if (request == null) {
			return null;
		}
		// Only a null header falls through to the parameter, so an empty header still wins.
		String token = request.getHeader("X-Authorization-access_token");
		return token != null ? token : request.getParameter("access_token");
	}

	// 当前请求的跟踪ID，没有时新建一个
	public static String getTraceId() {
		HttpServletRequest request = getRequest();
		String traceId = request == null ? null : request.getHeader("X-Authorization-traceid");
		// A generated id is a 32-character hex UUID without hyphens and is not stored, so two
		// calls without the header give different ids.
		return traceId != null ? traceId : UUID.randomUUID().toString().replace("-", "");
	}

	private static HttpServletRequest getRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// Null when no attributes are bound or when they are not servlet-based, for example on a
		// thread outside a web request.
		return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
	}
}
