/*
 * Checks that, with server.ssl.enabled=true, load-balanced Feign clients get https URLs, including
 * a client that declares its own fallback class. No web server starts. The assertions read each
 * client's target through toString, so no request is sent.
 */
package com.lc.ibps.cloud.feign;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.feign.example.FeignExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

@SpringBootTest(classes = { FeignExampleApplication.class, FeignClientSslTest.DeclaredFallback.class },
		webEnvironment = SpringBootTest.WebEnvironment.NONE,
		properties = "server.ssl.enabled=true")
class FeignClientSslTest {

	@FeignClient(name = "declared", fallback = DeclaredFallback.class)
	interface DeclaredFallbackClient {
		@GetMapping("/echo")
		APIResult<Object> echo();
	}

	// 声明了fallback的客户端
	@EnableFeignClients(clients = DeclaredFallbackClient.class)
	static class DeclaredFallback implements DeclaredFallbackClient {
		@Override
		public APIResult<Object> echo() {
			return null;
		}
	}

	@Autowired
	private FeignExampleApplication.ExampleClient exampleClient;
	@Autowired
	private DeclaredFallbackClient declaredFallbackClient;

	@Test
	void loadBalancedClientsCallTheirServicesOverHttps() {
		// Feign客户端的toString为其Target：HardCodedTarget(type=..., name=..., url=...)
		assertThat(exampleClient.toString()).endsWith("url=https://example)");
		// The declared fallback does not change the URL scheme; it is https like the client
		// without one.
		assertThat(declaredFallbackClient.toString()).endsWith("url=https://declared)");
	}
}
