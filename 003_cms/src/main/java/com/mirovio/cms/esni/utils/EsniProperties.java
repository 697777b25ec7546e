/*
 * Reads per-resource settings through one ResourceConfigurationReader, built once at class load
 * from the classpath properties folder and esni.properties. Every lookup goes through getProperty,
 * which turns any read failure into a logged warning and an empty string. The integer getter maps
 * blank or unparsable values to the caller's default.
 */
package com.mirovio.cms.esni.utils;

import com.ericsson.cms.prepack.common.ResourceConfigurationReader;
import com.mirovio.neptune.common.log.TitleWoContextLogger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EsniProperties {
    private final static Logger logger = new TitleWoContextLogger(Logger.getLogger(EsniProperties.class));

    final static private String PROPERTIES_FOLDER = "/properties/";
    final static private String DEFAULT_PROPERTIES_FILE = "esni.properties";

    public static final String CLIENT_RETRY_MAX = "client.retry.max";
    public static final String CLIENT_RETRY_INTERVAL_SECONDS = "client.retry.interval.seconds";

    private static ResourceConfigurationReader confReader;

    static {
        // If the folder is not on the classpath, getResource returns null and class initialization
        // fails here.
        String folderPath = EsniProperties.class.getResource(PROPERTIES_FOLDER).getFile();
        confReader = new ResourceConfigurationReader(folderPath, DEFAULT_PROPERTIES_FILE);
    }

    private EsniProperties() {
        // Hide the constructor
    }

    private static String getProperty(String resourceName, String key) {
        try {
            return confReader.getResourceProperty(resourceName, key);
        } catch (Exception e) {
            logger.warn(String.format("Error occur when getting property: %s, for resource: %s.", key, resourceName));
            // An empty string stands for "could not read", which the integer getter treats as
            // blank.
            return "";
        }
    }

    public static String getStringProperty(String resourceName, String key){
        return getProperty( resourceName, key);
    }

    public static Integer getIntegerPropertyWithDefaultValue(String resourceName, String key, Integer defaultValue) {
        try {
            String value = getProperty(resourceName, key);
            // A value of " 5" is not blank, but Integer.valueOf rejects the space, so the default
            // is returned.
            if(StringUtils.isBlank(value)) return defaultValue;
            return Integer.valueOf(value);
        } catch(NumberFormatException e) {
            return defaultValue;
        }
    }

}
