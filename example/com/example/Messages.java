package com.example;

import com.belbelio.annotation.localized.LS;
import com.belbelio.annotation.localized.Localized;

/**
 * javac generates Messages_LS and Messages_LS.properties from the annotation below.
 */
@Localized({ @LS(key = "greeting", msg = "Hello, world!"), @LS(key = "farewell", msg = "Goodbye.") })
public class Messages {
	public static void main(String[] args) {
		System.out.println(Messages_LS.greeting);
		System.out.println(Messages_LS.farewell);
	}
}
