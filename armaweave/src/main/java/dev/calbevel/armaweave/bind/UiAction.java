package dev.calbevel.armaweave.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model method as an action a binding may call (see {@link Actions}).
 *
 * <p>The marker may carry an explicit action name in {@code value}; an empty value leaves the name to
 * be derived.</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UiAction {
    /** Optional explicit action name. */
    String value() default "";
}
