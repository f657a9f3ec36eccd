/*
 * Around-advice that looks up @Event on the most specific implementation of the invoked method. If
 * the annotation is present, it publishes an EventArgImpl through the configured EventPublisher,
 * either before or after the call. Methods without the annotation pass straight through. publish
 * evaluates SpEL against the target, the method arguments by name and a #result variable. An
 * optional condition decides whether to publish, and an optional args expression yields a Map that
 * is copied into the event parameters.
 */
package com.obvedex.framework.util.event.spring;

import com.obvedex.framework.util.StringUtils;
import com.obvedex.framework.util.event.EventArgImpl;
import com.obvedex.framework.util.event.EventPublisher;
import com.obvedex.framework.util.event.annotation.Event;

import java.lang.reflect.Method;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * 按方法上的 {@link Event} 在方法调用之前或之后发布事件
 */
public class EventMethodInterceptor implements MethodInterceptor {

	private static final ExpressionParser parser = new SpelExpressionParser();

	private static final ParameterNameDiscoverer discoverer = new DefaultParameterNameDiscoverer();

	/** 事件发布者 */
	private EventPublisher eventPublisher;

	public EventPublisher getEventPublisher() {
		return eventPublisher;
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Class<?> targetClass = AopUtils.getTargetClass(invocation.getThis());
		// Resolving against the target class lets the annotation be found on an implementation
		// even when the proxy exposes the interface method.
		Method method = AopUtils.getMostSpecificMethod(invocation.getMethod(), targetClass);
		Event event = AnnotationUtils.findAnnotation(method, Event.class);
		if (event == null) return invocation.proceed();

		if (event.point() == Event.BEFORE) {
			// A BEFORE event is published even if the method then throws, and an exception from
			// the condition or the publisher keeps the method from running.
			publish(event, invocation, method, targetClass, null);
			return invocation.proceed();
		}
		// 方法抛出异常时交给调用者，不发布事件
		Object result = invocation.proceed();
		publish(event, invocation, method, targetClass, result);
		return result;
	}

	/**
	 * 表达式为空或为true时发布事件，参数取自args表达式的Map
	 */
	@SuppressWarnings("unchecked")
	private void publish(Event event, MethodInvocation invocation, Method method, Class<?> targetClass, Object result) {
		MethodBasedEvaluationContext context = new MethodBasedEvaluationContext(invocation.getThis(), method,
				invocation.getArguments(), discoverer);
		// #result is also set for BEFORE events, where it is null, so conditions used there must
		// tolerate a null result.
		context.setVariable("result", result);
		if (!StringUtils.isEmpty(event.expression())
				&& !Boolean.TRUE.equals(parser.parseExpression(event.expression()).getValue(context, Boolean.class))) return;

		EventArgImpl arg = new EventArgImpl();
		arg.setEventCode(event.code());
		arg.setSender(targetClass.getName());
		if (!StringUtils.isEmpty(event.args())) {
			// The args expression must yield a Map, e.g. {'id': #id} adds parameter "id" with the
			// value of the argument named id.
			arg.getParameters().putAll(parser.parseExpression(event.args()).getValue(context, Map.class));
		}
		// eventPublisher must be set before any annotated method runs, and the sender is always
		// the target class name.
		eventPublisher.publishEvent(arg);
	}

}
