/*
 * Sends error and debug messages to one log4j logger named after this class; error(Throwable) logs
 * the message together with the stack trace.
 */
package com.torravio.util;

import org.apache.log4j.Logger;

/**
 * Mensajes de diagnóstico, escritos a través de log4j.
 */
public final class Debug {

	private static final Logger LOGGER = Logger.getLogger(Debug.class);

	public static void error(Throwable t) {
		LOGGER.error(t.getMessage(), t);
	}

	public static void error(String mensaje) {
		LOGGER.error(mensaje);
	}

	public static void debug(String mensaje) {
		LOGGER.debug(mensaje);
	}
}
