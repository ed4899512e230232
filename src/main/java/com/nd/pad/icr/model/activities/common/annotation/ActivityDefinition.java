/*
 * Runtime annotation on activity classes, read through getAnnotationOf. parentType UNDEFINED means
 * no parent; refType DEPENDENCY, the default, requires a running parent, while CREATE starts one
 * when missing.
 */
package com.nd.pad.icr.model.activities.common.annotation;

import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.ActivityRefType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityDefinition {
    ActType activityType();

    ActType parentType() default ActType.UNDEFINED;

    ActivityRefType refType() default ActivityRefType.DEPENDENCY;

    boolean isSingleton() default false;
}
