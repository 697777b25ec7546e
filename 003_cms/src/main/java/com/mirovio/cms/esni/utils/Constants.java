/*
 * Shared string keys and a two-placeholder error message template; the private constructor keeps
 * the class from being instantiated.
 */
package com.mirovio.cms.esni.utils;

public class Constants {

	public static final String ID = "id";
	public static final String RESOURCE = "resource";
	public static final String SERVICE_ID = "serviceId";
	public static final String RESOURCE_FILE_PATH = "resourceFilePath";

	public static final String ERROR_MESSAGE_FORMAT = "Failed to %s resource: %s";


	private Constants() {
		// No need to construct for this class
	}

}
