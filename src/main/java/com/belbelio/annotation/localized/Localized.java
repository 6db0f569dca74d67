package com.belbelio.annotation.localized;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Generates resource designations for a specified class.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface Localized {
	/**
	 * Each entry becomes one static field of the generated Name_LS class.
	 */
	LS[] value();
}
