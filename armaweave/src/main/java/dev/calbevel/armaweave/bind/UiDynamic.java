/*
 * Annotation read by Shape.dynamic to decide which property names of a class are dynamic;
 * subclasses inherit it.
 */
package dev.calbevel.armaweave.bind;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose shape is partly dynamic (see {@link Shape#dynamic(Class)}).
 *
 * <ul>
 *   <li><b>No {@code value}:</b> every name is dynamic.</li>
 *   <li><b>{@code value} lists names:</b> only those are dynamic.</li>
 * </ul>
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UiDynamic {
    /**
     * An empty array, the default, means every name is dynamic.
     */
    String[] value() default {};
}
