package com.torravio.util;

import java.io.File;
import java.net.URISyntaxException;

public final class Servicios {

	/**
	 * La ruta en disco de un recurso del class path, el mismo que lee getResourceAsStream.
	 */
	public static String getResource(String name) throws URISyntaxException {
		return new File(Servicios.class.getClassLoader().getResource(name).toURI()).getPath();
	}
}
