// Stand-in for the common HTTP library's response: status code and body.
package com.mirovio.neptune.common.http;

public class ResponseEntity {

    private int statusCode;
    private String body;

    public ResponseEntity() {
    }

    public ResponseEntity(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
