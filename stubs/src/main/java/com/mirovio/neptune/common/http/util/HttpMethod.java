// Stand-in for the common HTTP library's request methods.
package com.mirovio.neptune.common.http.util;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
