package com.lc.ibps.cloud.feign;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.cloud.feign.example.FeignExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = FeignExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE,
		properties = "server.ssl.enabled=true")
class FeignClientSslTest {

	@Autowired
	private FeignExampleApplication.ExampleClient exampleClient;

	@Test
	void loadBalancedClientCallsItsServiceOverHttps() {
		// Feign客户端的toString为其Target：HardCodedTarget(type=..., name=..., url=...)
		assertThat(exampleClient.toString()).endsWith("url=https://example)");
	}
}
