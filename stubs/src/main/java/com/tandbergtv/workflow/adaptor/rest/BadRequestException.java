// Stand-in for the workflow engine's REST error that answers a request as bad.
package com.tandbergtv.workflow.adaptor.rest;

public class BadRequestException extends RuntimeException {

    public BadRequestException(Throwable cause) {
        super(cause);
    }
}
