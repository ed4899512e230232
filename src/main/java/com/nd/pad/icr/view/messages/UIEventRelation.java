/*
 * Runtime-retained class annotation that PageNavigator reads by reflection to map message types to
 * the annotated screen; halfAutoEvents entries missing from fullAutoEvents are ignored.
 */
package com.nd.pad.icr.view.messages;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * UI与事件之间的关联标注，用于注册UI的消息接受类型
 * 该注解设置在界面类上，通过反射读取
 */
@Target(ElementType.TYPE)
// Annotation retained at runtime
@Retention(RetentionPolicy.RUNTIME)

public @interface UIEventRelation {
    String[] fullAutoEvents();

    String[] halfAutoEvents() default {};
}
