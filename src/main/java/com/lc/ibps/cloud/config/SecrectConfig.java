/*
 * Binds the ibps.secret properties, in relaxed form such as inner-secret-value, into two strings.
 * The class becomes a bean through @EnableConfigurationProperties on the Feign auto-configuration.
 */
package com.lc.ibps.cloud.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 调用密钥配置（ibps.secret）。
 */
@ConfigurationProperties(prefix = "ibps.secret")
public class SecrectConfig {

	// 内部调用密钥
	private String innerSecretValue;
	// 匿名调用密钥
	private String anonymousSecretValue;

	public String getInnerSecretValue() {
		return innerSecretValue;
	}

	public void setInnerSecretValue(String innerSecretValue) {
		this.innerSecretValue = innerSecretValue;
	}

	public String getAnonymousSecretValue() {
		return anonymousSecretValue;
	}

	public void setAnonymousSecretValue(String anonymousSecretValue) {
		this.anonymousSecretValue = anonymousSecretValue;
	}
}
