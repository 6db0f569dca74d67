package com.belbelio.annotation.localized;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes a single localized string
 */
@Retention(RetentionPolicy.SOURCE)
public @interface LS {
	/** Key for this <code>type</code> of localized message */
	String key();

	/** Default localized message */
	String msg();

	/** Publically accessible resource? */
	boolean external() default false;
}
