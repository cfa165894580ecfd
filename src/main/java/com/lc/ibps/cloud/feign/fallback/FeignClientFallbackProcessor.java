package com.lc.ibps.cloud.feign.fallback;

import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cglib.core.ReflectUtils;
import org.springframework.util.ClassUtils;

/**
 * FeignClient后续处理器。
 */
public class FeignClientFallbackProcessor implements FeignClientBeanProcessor {
	
	private static final Logger logger = LoggerFactory.getLogger(FeignClientFallbackProcessor.class);

	@Override
	public int processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory) {
		if(feignClientFactoryBean == null){
			return 0;
		}
		// Set when the SSL rewrite or the default factory assignment happened; only then is a
		// factory singleton registered.
		boolean needRegist = false;
		if(EnvUtil.getProperty("server.ssl.enabled", Boolean.class, false)){// 当启用ssl时，设置请求地址为https
			String name = (String) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "name");
			String url = (String) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "url");
			// 如果是使用的ribbon
			if(StringUtil.isNotBlank(name) || StringUtil.isBlank(url)){
				needRegist = true;
				if(!name.startsWith("http")){
					name = "https://" + name;
				}
				FeignClientFactoryBeanAccessor.setFieldValue(feignClientFactoryBean, "name", name);
			}
		}
		Class<?> fallbackType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "fallback");
		Class<?> fallbackFactoryType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "fallbackFactory");
		// 未设置fallback时使用默认的fallback工厂
		if(fallbackType.equals(void.class) && fallbackFactoryType.equals(void.class)){
			needRegist = true;
			Class<?> clientType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "type");
			try {
				// Class generation errors become a RuntimeException, which aborts processing of
				// this bean.
				fallbackFactoryType = getFallbakFactoryClass(clientType.getName());
				FeignClientFactoryBeanAccessor.setFieldValue(feignClientFactoryBean, "fallbackFactory", fallbackFactoryType);
			} catch (CannotCompileException | NotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		// After an SSL rewrite on a client with only an explicit fallback class, the factory type
		// is still void, so nothing is registered.
		if(needRegist && !fallbackFactoryType.equals(void.class)){// 声明了fallback的客户端不需要注册工厂
			Object fallbackFactory = ReflectUtils.newInstance(fallbackFactoryType);
			beanFactory.registerSingleton(fallbackFactoryType.getName(), fallbackFactory);
		}
		return 1;
	}
	
	/**
	 * 获取反向代理工厂类型。
	 * 
	 * @param clientClassName  FeignClient接口类名。
	 * @return 代理工厂类。
	 * @throws CannotCompileException
	 * @throws NotFoundException
	 */
	private Class<?> getFallbakFactoryClass(String clientClassName) throws CannotCompileException, NotFoundException {
		// For example, com.x.UserClient becomes com.x.UserClient$FallbackFactory.
		String fallbakFactoryClassName = StringUtil.build(clientClassName, "$FallbackFactory");
		try{
			// 优先从系统载入。
			return ClassUtils.forName(fallbakFactoryClassName, null);
		} catch (ClassNotFoundException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("Class [{}] cannot found!", fallbakFactoryClassName);
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Creating class [{}] by javassit.", fallbakFactoryClassName);
		}
		
		// The default pool is shared across calls; the added class path lets it find
		// ProxyFallbackFactory through this class's loader.
		ClassPool pool = ClassPool.getDefault();
		pool.insertClassPath(new ClassClassPath(getClass()));

		// 新的反向代理工厂类。
		CtClass fallbakFactoryClass = pool.getOrNull(fallbakFactoryClassName);
		if (fallbakFactoryClass == null) {
			fallbakFactoryClass = pool.makeClass(fallbakFactoryClassName);

			// 代理工厂的基类
			CtClass defaultFallbackFactoryClass = pool.get(ProxyFallbackFactory.class.getName());
			fallbakFactoryClass.setSuperclass(defaultFallbackFactoryClass);

			// 设置getClientClassName方法。
			CtMethod getClientClassName = defaultFallbackFactoryClass.getMethod("getClientClassName", "()Ljava/lang/String;");
			// Copies the abstract method into the new class and gives it a body returning the
			// interface name as a literal, which makes the class concrete.
			getClientClassName = new CtMethod(getClientClassName, fallbakFactoryClass, null);
			// 设置方法体。
			getClientClassName.setBody(StringUtil.build("{return \"", clientClassName, "\";}"));

			// 补充基类的抽象方法。
			fallbakFactoryClass.addMethod(getClientClassName);
		}

		// 类已冻结时先解冻。
		if (fallbakFactoryClass.isFrozen()) {
			if (logger.isTraceEnabled()) {
				logger.trace("Class [{}] is frozen class, defrost it now.", fallbakFactoryClassName);
			}
			fallbakFactoryClass.defrost();
		}

		// 转换class。
		return fallbakFactoryClass.toClass();
	}
}
