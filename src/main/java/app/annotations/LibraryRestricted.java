/*
 * Declares a source-only marker for methods, parameters and fields, limited through RestrictTo to
 * use within the library scope.
 */
package app.annotations;

import androidx.annotation.RestrictTo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
@RestrictTo(RestrictTo.Scope.LIBRARY)
/**
 * 方法、参数或字段仅供库使用。
 */
public @interface LibraryRestricted {}
