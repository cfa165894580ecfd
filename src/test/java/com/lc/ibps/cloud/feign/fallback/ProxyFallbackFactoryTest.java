/*
 * Unit tests for the default fallback that ProxyFallbackFactory builds for a client interface. The
 * fallback result has state HYSTRIX_FALLBACK, and its cause is the code chosen from the failure. A
 * method not returning APIResult throws, and bad arguments are rejected with a BaseException
 * carrying a specific state.
 */
package com.lc.ibps.cloud.feign.fallback;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.cloud.entity.APIResult;
import com.netflix.client.ClientException;
import com.netflix.hystrix.exception.HystrixTimeoutException;

import feign.FeignException;
import feign.Request;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;

class ProxyFallbackFactoryTest {

	interface SomeClient {
		APIResult<Object> call();

		/**
		 * Returns String, so its fallback cannot build an APIResult and the test expects
		 * ILLEGAL_METHOD_RETURN_VALUE.
		 */
		String text();
	}

	private static APIResult<Object> fallback(Throwable cause) {
		return ProxyFallbackFactory.create(SomeClient.class, cause).call();
	}

	private static void assertReason(Throwable cause, StateEnum reason) {
		APIResult<Object> result = fallback(cause);
		assertThat(result.getState()).isEqualTo(StateEnum.HYSTRIX_FALLBACK.getCode());
		// Cause is compared as the decimal string of the expected code, and the failing cause is
		// named in the assertion message.
		assertThat(result.getCause()).as("%s", cause).isEqualTo(String.valueOf(reason.getCode()));
	}

	private static void assertState(ThrowingCallable call, StateEnum state) {
		assertThatThrownBy(call).isInstanceOfSatisfying(BaseException.class, e -> assertThat(e.getState()).isEqualTo(state.getCode()));
	}

	@Test
	void reasonFollowsTheRootCause() {
		// The ConnectException sits one level down the cause chain, so the reason is expected to
		// come from the root cause, not the outer exception.
		assertReason(new RuntimeException(new ConnectException("Connection refused")), StateEnum.CONNECT_ERROR);
		assertReason(new SocketTimeoutException("Read timed out"), StateEnum.SOCKET_READ_TIMEOUT);
		Request request = Request.create(Request.HttpMethod.GET, "/call", Collections.emptyMap(), null, null, null);
		assertReason(new FeignException.NotFound("not found", request, null), StateEnum.REQUEST_404);
		assertReason(new HystrixTimeoutException(), StateEnum.HYSTRIX_TIMEOUT);
		assertReason(new RejectedExecutionException(), StateEnum.HYSTRIX_THREAD_POOL_FULL);
		// No dedicated exception type is used here; the message text alone is expected to select
		// the semaphore reason.
		assertReason(new RuntimeException("could not acquire a semaphore for execution"), StateEnum.HYSTRIX_SEMAPHORE_NOT_ACQUIRED);
		// An unrecognised failure is expected to map to CLIENT_INVOKE_EXCEPTION.
		assertReason(new IllegalStateException("other"), StateEnum.CLIENT_INVOKE_EXCEPTION);

		// Passed both wrapped and bare: wrapping still gives UNAVAILABLE_SERVICE. The bare case
		// checks that the message starts with the interface simple name and method,
		// SomeClient#call(), followed by the client name from the load balancer message.
		ClientException noServer = new ClientException("Load balancer does not have available server for client: x");
		assertReason(new RuntimeException(noServer), StateEnum.UNAVAILABLE_SERVICE);
		assertThat(fallback(noServer).getMessage()).startsWith("服务SomeClient#call()不可用，原因：服务x不可用");
	}

	@Test
	void methodNotReturningAPIResultThrows() {
		assertState(() -> ProxyFallbackFactory.create(SomeClient.class, new RuntimeException()).text(), StateEnum.ILLEGAL_METHOD_RETURN_VALUE);
	}

	@Test
	void createRejectsBadArguments() {
		assertState(() -> ProxyFallbackFactory.create(null, new RuntimeException()), StateEnum.ERROR_PARAMETER_CLIENTTYPE_REQUIRED);
		assertState(() -> ProxyFallbackFactory.create(SomeClient.class, (Throwable) null), StateEnum.ERROR_PARAMETER_CAUSE_REQUIRED);
		assertState(() -> ProxyFallbackFactory.create(String.class, new RuntimeException()), StateEnum.ERROR_PARAMETER_CLIENTTYPE_MUST_INTERFACE);
		assertState(() -> ProxyFallbackFactory.create(SomeClient.class, (FallbackInvocationHandler) null), StateEnum.ERROR_PARAMETER_INVOCATIONHANDLER_REQUIRED);
		// A handler built with a null cause is rejected at create time with its own state,
		// separate from a null cause passed directly.
		assertState(() -> ProxyFallbackFactory.create(SomeClient.class, new FallbackInvocationHandler(SomeClient.class, null)),
				StateEnum.ERROR_PARAMETER_INVOCATIONHANDLER_GETCAUSE_REQUIRED);
		// Overrides the client class name with NoSuchClient, so the instance create method is
		// expected to fail with ERROR_SYSTEM_FALLBACK_NO_FOUND.
		ProxyFallbackFactory unknownClient = new ProxyFallbackFactory() {
			@Override
			protected String getClientClassName() {
				return "com.example.NoSuchClient";
			}
		};
		assertState(() -> unknownClient.create(new RuntimeException()), StateEnum.ERROR_SYSTEM_FALLBACK_NO_FOUND);
	}
}
