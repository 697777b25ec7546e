// Stand-in for the "prepack" library's checked error when settings or objects can't be loaded.
package com.ericsson.cms.prepack.common.util;

public class ObjectLoadingException extends Exception {

    public ObjectLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
