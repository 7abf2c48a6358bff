// Stand-in for the Taurus framework's route annotation: names the command a controller method
// answers.
package com.taurus.core.routes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionKey {

    String value();

    int validate() default 0;
}
