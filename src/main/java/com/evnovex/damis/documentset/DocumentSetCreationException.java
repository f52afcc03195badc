/*
 * Checked exception carrying only a message; only code in this package can construct it.
 */
package com.evnovex.damis.documentset;

public class DocumentSetCreationException extends Exception {
	private static final long serialVersionUID = 1L;
	
	DocumentSetCreationException(String string) {
		super(string);
	}

	
}
