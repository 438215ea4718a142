/*
 * Stand-in for the maker's upm.commons library, which no registry serves: only the members
 * that this project calls.
 */
package upm.commons.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field that ResultSetMapper leaves alone.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Transient {
}
