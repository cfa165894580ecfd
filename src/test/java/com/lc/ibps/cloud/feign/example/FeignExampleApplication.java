/*
 * A Spring Boot app that is both the caller and the called example service. /call/echo and
 * /call/missing go out through the ExampleClient proxy, which the load balancer routes back to
 * this app by the name example. /echo returns the X-Authorization-* headers it received. The
 * integration tests use it to see which headers the Feign interceptor forwards and which fallback
 * results failures produce.
 */
package com.lc.ibps.cloud.feign.example;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.feign.annotation.ServiceConsume;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例服务：自身即是被调用的远程服务example（example.ribbon.listOfServers指向本服务端口）。
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class FeignExampleApplication {

	@FeignClient(name = "example")
	public interface ExampleClient {

		// 信号量隔离，在请求线程中调用，拦截器可以读取当前请求
		@ServiceConsume(isolationStrategy = ServiceConsume.IsolationStrategy.SEMAPHORE)
		@GetMapping("/echo")
		APIResult<Map<String, String>> echo();

		// 远程服务没有此路径，返回404，由默认fallback处理
		@GetMapping("/missing")
		APIResult<Map<String, String>> missing();
	}

	@Autowired
	private ExampleClient exampleClient;

	// 远程服务：返回收到的X-Authorization-*请求头
	@GetMapping("/echo")
	public APIResult<Map<String, String>> echo(@RequestHeader HttpHeaders headers) {
		// TreeMap keeps keys sorted. Names are lowercased so tests can match them whatever case
		// the header arrived in, and only each header's first value is kept.
		Map<String, String> received = new TreeMap<>();
		headers.forEach((name, values) -> {
			if (name.toLowerCase().startsWith("x-authorization-")) {
				received.put(name.toLowerCase(), values.get(0));
			}
		});
		APIResult<Map<String, String>> result = new APIResult<>();
		// State 200 marks a normal result, distinct from the 502 state of fallback results.
		result.setState(200);
		result.setData(received);
		return result;
	}

	@GetMapping("/call/echo")
	public APIResult<Map<String, String>> callEcho() {
		return exampleClient.echo();
	}

	@GetMapping("/call/missing")
	public APIResult<Map<String, String>> callMissing() {
		return exampleClient.missing();
	}

	public static void main(String[] args) {
		SpringApplication.run(FeignExampleApplication.class, args);
	}
}
