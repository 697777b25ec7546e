// Stand-in for the "prepack" library's reader of content files on the shared storage, here a local path.
package com.ericsson.cms.prepack.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class RemoteContentNASFileUtil {

    private RemoteContentNASFileUtil() {
    }

    public static String getFileContent(String path) {
        try {
            return Files.readString(Path.of(path));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read file " + path, e);
        }
    }
}
