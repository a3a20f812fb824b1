package com.jalsavex.jobnet.classes;

/** Fehler in JobNet, ungeprüft.
 */
public class JobNetException extends RuntimeException {

	public JobNetException(String message) {
		super(message);
	}
}
