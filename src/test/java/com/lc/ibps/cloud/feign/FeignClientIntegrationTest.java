/*
 * Tests the Feign extensions against a real server on a random port, where the example application
 * calls itself through load-balanced Feign clients. The tests cover default fallback results for a
 * refused connection, an open circuit, a 404 and no available server. They also cover a client's
 * own fallback factory, @ServiceConsume timeouts and isolation, header forwarding by the global
 * interceptor, and log output that holds no credential values.
 */
package com.lc.ibps.cloud.feign;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.feign.annotation.ServiceConsume;
import com.lc.ibps.cloud.feign.example.FeignExampleApplication;
import com.lc.ibps.cloud.feign.example.FeignExampleApplication.ExampleClient;
import com.lc.ibps.cloud.feign.interceptor.GlobalFeignInterceptor;
import com.netflix.hystrix.exception.HystrixRuntimeException;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.core.env.Environment;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 以示例服务为宿主，仅通过自动配置接入本库，调用自身。
 */
@SpringBootTest(classes = { FeignExampleApplication.class, FeignClientIntegrationTest.TestService.class },
		webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = { "refused.ribbon.listOfServers=localhost:1", "example.ribbon.ReadTimeout=5000",
				"hystrix.command.RefusedClient#shortCircuited().circuitBreaker.requestVolumeThreshold=1",
				"hystrix.command.RefusedClient#shortCircuited().metrics.healthSnapshot.intervalInMilliseconds=10" })
class FeignClientIntegrationTest {

	// Shares the service name example with ExampleClient, so a distinct contextId gives it its own
	// Feign context and bean.
	@FeignClient(name = "example", contextId = "testExample")
	interface TestClient {
		/**
		 * The endpoint sleeps 2000 ms. Hystrix's default 1000 ms timeout makes this call fall back
		 * with HYSTRIX_TIMEOUT, while the 5000 ms ribbon ReadTimeout in the test properties keeps
		 * the socket from timing out first.
		 */
		@GetMapping("/slow")
		APIResult<String> slow();

		/**
		 * A 4000 ms command timeout outlasts the 2000 ms sleep, so this call returns the real data
		 * "slow".
		 */
		@ServiceConsume(timeoutMills = 4000)
		@GetMapping("/slow")
		APIResult<String> slowWithLongerTimeout();

		/**
		 * Served by TestService, which echoes the headers that reached it; the test expects calls
		 * to this path to also carry the anonymous header.
		 */
		@GetMapping("/log/log/save")
		APIResult<Map<String, String>> saveLog();

		/**
		 * Returns String rather than APIResult, so the default fallback cannot build a result and
		 * throws instead.
		 */
		@GetMapping("/missing")
		String missingText();
	}

	// The test properties point this service at localhost port 1, where the test expects the
	// connection to be refused.
	@FeignClient(name = "refused")
	interface RefusedClient {
		@GetMapping("/echo")
		APIResult<Object> echo();

		/**
		 * Same endpoint as echo, but with its own Hystrix command key. The circuit breaker
		 * properties therefore apply only here, and echo keeps reporting CONNECT_ERROR.
		 */
		@GetMapping("/echo")
		APIResult<Object> shortCircuited();
	}

	// The test expects the load balancer to find no server for nowhere, giving
	// UNAVAILABLE_SERVICE.
	@FeignClient(name = "nowhere")
	interface NoServerClient {
		@GetMapping("/echo")
		APIResult<Object> echo();
	}

	@FeignClient(name = "example", contextId = "ownFallback")
	interface OwnFallbackClient {
		@GetMapping("/missing")
		APIResult<Object> missing();

		/**
		 * The client annotation names no fallback; the test expects this nested factory to be used
		 * instead of the default one.
		 */
		class FallbackFactory implements feign.hystrix.FallbackFactory<OwnFallbackClient> {
			@Override
			public OwnFallbackClient create(Throwable cause) {
				// The lambda implements the single method missing; state and cause stay unset, and
				// only the message marks this fallback.
				return () -> {
					APIResult<Object> result = new APIResult<>();
					result.setMessage("own fallback");
					return result;
				};
			}
		}
	}

	// 另一个自带FallbackFactory的客户端，与上一个同时注册
	@FeignClient(name = "example", contextId = "otherOwnFallback")
	interface OtherOwnFallbackClient {
		@GetMapping("/missing")
		APIResult<Object> missing();

		class FallbackFactory implements feign.hystrix.FallbackFactory<OtherOwnFallbackClient> {
			@Override
			public OtherOwnFallbackClient create(Throwable cause) {
				// Its fallback returns null from missing; no test calls this client, which only
				// has to register alongside the one above.
				return () -> null;
			}
		}
	}

	// Listed among the test's classes, so it is both the controller for the endpoints below and
	// the switch that registers the nested clients.
	@RestController
	@EnableFeignClients(clients = { TestClient.class, RefusedClient.class, NoServerClient.class, OwnFallbackClient.class,
			OtherOwnFallbackClient.class })
	static class TestService {
		@Autowired
		private FeignExampleApplication example;

		@GetMapping("/slow")
		public APIResult<String> slow() throws InterruptedException {
			Thread.sleep(2000);
			APIResult<String> result = new APIResult<>();
			result.setData("slow");
			return result;
		}

		@GetMapping("/log/log/save")
		public APIResult<Map<String, String>> saveLog(@RequestHeader HttpHeaders headers) {
			// Calls the application's handler method directly, not over HTTP, so the returned map
			// shows the headers as received on this path.
			return example.echo(headers);
		}
	}

	@Autowired
	private TestClient testClient;
	@Autowired
	private RefusedClient refusedClient;
	@Autowired
	private NoServerClient noServerClient;
	@Autowired
	private OwnFallbackClient ownFallbackClient;
	@Autowired
	private ExampleClient exampleClient;
	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private Environment environment;

	// A default fallback result is expected to have state 502 (HYSTRIX_FALLBACK) and the reason
	// code as a decimal string in cause, for example "6002" for CONNECT_ERROR.
	private static void assertFallback(APIResult<?> result, StateEnum reason) {
		assertThat(result.getState()).isEqualTo(StateEnum.HYSTRIX_FALLBACK.getCode());
		assertThat(result.getCause()).isEqualTo(String.valueOf(reason.getCode()));
	}

	@Test
	void failedCallsReturnTheDefaultFallbackResult() throws InterruptedException {
		assertFallback(refusedClient.echo(), StateEnum.CONNECT_ERROR);
		// 失败达到阈值后断路器打开，调用被短路
		APIResult<Object> result = refusedClient.shortCircuited();
		// The breaker opens only after a health snapshot follows a failure. The call is therefore
		// retried up to 50 times, 100 ms apart (about 5 s), while the cause is still
		// CONNECT_ERROR. The volume threshold of 1 and the 10 ms snapshot interval let it open
		// quickly.
		for (int i = 0; i < 50 && result.getCause().equals(String.valueOf(StateEnum.CONNECT_ERROR.getCode())); i++) {
			Thread.sleep(100);
			result = refusedClient.shortCircuited();
		}
		assertFallback(result, StateEnum.HYSTRIX_CIRCUITBREAKER_OPEN);
		// Goes through the app's /call/missing, whose Feign call gets a 404 from this same server.
		assertFallback(rest.getForObject("/call/missing", APIResult.class), StateEnum.REQUEST_404);
		// Expected to fall back with UNAVAILABLE_SERVICE because no server is available for the
		// nowhere service.
		assertFallback(noServerClient.echo(), StateEnum.UNAVAILABLE_SERVICE);
		assertThat(ownFallbackClient.missing().getMessage()).isEqualTo("own fallback");
		// Feign的Hystrix调用把fallback抛出的异常放在HystrixRuntimeException中
		assertThatThrownBy(testClient::missingText).isInstanceOfSatisfying(HystrixRuntimeException.class,
				e -> assertThat(e.getFallbackException()).hasRootCauseInstanceOf(BaseException.class));
	}

	@Test
	void serviceConsumeSetsTheCommandProperties() {
		// The annotation's value is readable as an ordinary Environment property, which shows the
		// coded property source is part of the Environment.
		assertThat(environment.getProperty("hystrix.command.ExampleClient#echo().execution.isolation.strategy")).isEqualTo("SEMAPHORE");
		assertFallback(testClient.slow(), StateEnum.HYSTRIX_TIMEOUT);
		assertThat(testClient.slowWithLongerTimeout().getData()).isEqualTo("slow");
	}

	@Test
	void interceptorForwardsTheIncomingRequestHeaders() {
		HttpHeaders headers = new HttpHeaders();
		// Sent to /call/echo. Because ExampleClient#echo uses semaphore isolation, the app's Feign
		// call runs on the request thread with this request still bound.
		headers.set("X-Authorization-access_token", "incoming-token");
		headers.set("X-Authorization-traceid", "incoming-trace");
		Map<String, String> received = echo("/call/echo", headers);
		// The echo handler lowercases header names. On this path the inner header is added and the
		// anonymous one is not.
		assertThat(received).containsEntry("x-authorization-access_token", "incoming-token")
				.containsEntry("x-authorization-traceid", "incoming-trace")
				.containsEntry("x-authorization-inner", "inner-secret")
				.doesNotContainKey("x-authorization-anonymous");

		// With no header, the token comes from the access_token query parameter. The trace id is
		// generated, so only its presence is checked.
		received = echo("/call/echo?access_token=parameter-token", new HttpHeaders());
		assertThat(received).containsEntry("x-authorization-access_token", "parameter-token")
				.containsKey("x-authorization-traceid");

		// The /log/log/save call is expected to carry both the anonymous and the inner header.
		assertThat(testClient.saveLog().getData()).containsEntry("x-authorization-anonymous", "anonymous-secret")
				.containsEntry("x-authorization-inner", "inner-secret");
	}

	@Test
	void interceptorLogsNoCredential() {
		// Captures every event from the interceptor's logger at TRACE so the test can inspect what
		// it writes.
		Logger logger = (Logger) LoggerFactory.getLogger(GlobalFeignInterceptor.class);
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		logger.addAppender(appender);
		logger.setLevel(Level.TRACE);
		// Binds a mock request to this thread, as a web request would. The Feign call below stays
		// on this thread because ExampleClient#echo uses semaphore isolation.
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("X-Authorization-secret", "header-secret");
		// The token is set as a request attribute; the test only checks that its value never
		// reaches the log.
		request.setAttribute("access_token", "attribute-token");
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			assertThat(exampleClient.echo().getData()).containsEntry("x-authorization-secret", "header-secret");
		} finally {
			// Restores shared state, so later tests see no bound request, no extra appender, and a
			// logger whose null level makes it inherit its level again.
			RequestContextHolder.resetRequestAttributes();
			logger.detachAppender(appender);
			logger.setLevel(null);
		}
		// Some message must mention secret, which proves logging happened, yet no message may
		// contain either credential value.
		assertThat(appender.list).extracting(ILoggingEvent::getFormattedMessage).anyMatch(message -> message.contains("secret"))
				.noneMatch(message -> message.contains("header-secret") || message.contains("attribute-token"));
	}

	private Map<String, String> echo(String path, HttpHeaders headers) {
		// The anonymous ParameterizedTypeReference keeps the generic type, so data is read as a
		// Map<String, String>.
		return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers),
				new ParameterizedTypeReference<APIResult<Map<String, String>>>() {}).getBody().getData();
	}
}
