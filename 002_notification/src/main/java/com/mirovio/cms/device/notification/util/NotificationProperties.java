package com.mirovio.cms.device.notification.util;

import com.ericsson.cms.prepack.common.ResourceConfigurationReader;
import com.ericsson.cms.prepack.common.util.ObjectLoadingException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Settings of the notification resources, read from properties/notification.properties on the classpath, where
 * "&lt;resource name&gt;.&lt;key&gt;" wins over "&lt;key&gt;". A file that can't be read throws
 * ObjectLoadingException.
 */
public class NotificationProperties {

    final static private String PROPERTIES_FOLDER = "/properties/";
    final static private String DEFAULT_PROPERTIES_FILE = "notification.properties";

    private static ResourceConfigurationReader confReader;

    static {
        // If the folder is not on the classpath, getResource returns null and class initialisation
        // fails.
        String folderPath = NotificationProperties.class.getResource(PROPERTIES_FOLDER).getFile();
        confReader = new ResourceConfigurationReader(folderPath, DEFAULT_PROPERTIES_FILE);
    }

    private NotificationProperties() {
        // Hide the constructor
    }

    /** The value, or null when it is not set. */
    public static String getStringProperty(String resourceName, String key) throws ObjectLoadingException {
        return confReader.getResourceProperty(resourceName, key);
    }

    /** A blank or missing value returns defaultValue. */
    public static String getStringPropertyWithDefaultValue(String resourceName, String key, String defaultValue)
            throws ObjectLoadingException {
        String value = getStringProperty(resourceName, key);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    /** Maps each "&lt;prefix&gt;.&lt;name&gt;=value" to name and value, e.g. header names to header values. */
    public static Map<String, String> getStringPropertyByPrefix(String resourceName, String prefix)
            throws ObjectLoadingException {
        Map<String, String> values = new HashMap<>();
        Properties properties = confReader.getResourceProperties(resourceName);
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix + ".")) {
                values.put(key.substring(prefix.length() + 1), properties.getProperty(key));
            }
        }
        return values;
    }
}
