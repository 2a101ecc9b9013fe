package dev.calbevel.armaweave.bind;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view-model class whose public no-arg, non-void methods that are not actions are readable as
 * properties by their plain name, in addition to getters, fields and record components (see
 * {@link Props}).
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UiModel {
}
