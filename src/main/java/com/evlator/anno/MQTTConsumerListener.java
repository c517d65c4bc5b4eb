/*
 * Declares a method-level annotation kept at runtime, so reflection can read its string settings;
 * every element except clientId has a default.
 */
package com.evlator.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface MQTTConsumerListener {
    String topicId() default "";

    // With no default, each use of the annotation must set this, or the code will not compile.
    String clientId();

    String qos() default "0";

    String cleanSession() default "true";

    String retrySwitch() default "false";

    String retryTimes() default "3";

    String retryInterval() default "1000";


}
