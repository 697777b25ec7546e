// Stand-in for the "prepack" library's reader of per-resource settings: in the folder's default properties file,
// "<resourceName>.<key>" wins over "<key>". The file is read on every call, so edits apply at once.
package com.ericsson.cms.prepack.common;

import com.ericsson.cms.prepack.common.util.ObjectLoadingException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class ResourceConfigurationReader {

    private final File file;

    public ResourceConfigurationReader(String folder, String defaultFile) {
        this.file = new File(folder, defaultFile);
    }

    /** The value of key for the resource, or null when neither form is set. */
    public String getResourceProperty(String resourceName, String key) throws ObjectLoadingException {
        return getResourceProperties(resourceName).getProperty(key);
    }

    /** Every setting as the resource sees it: the plain keys, with its own "<resourceName>." keys over them. */
    public Properties getResourceProperties(String resourceName) throws ObjectLoadingException {
        Properties all = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            all.load(reader);
        } catch (IOException e) {
            throw new ObjectLoadingException("Cannot read " + file, e);
        }
        Properties merged = new Properties();
        merged.putAll(all);
        String prefix = resourceName + ".";
        for (String key : all.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                merged.setProperty(key.substring(prefix.length()), all.getProperty(key));
            }
        }
        return merged;
    }
}
