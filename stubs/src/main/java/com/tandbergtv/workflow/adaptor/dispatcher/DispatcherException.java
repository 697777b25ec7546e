// Stand-in for the workflow engine's checked dispatcher error.
package com.tandbergtv.workflow.adaptor.dispatcher;

public class DispatcherException extends Exception {

    public DispatcherException(String message, Throwable cause) {
        super(message, cause);
    }
}
