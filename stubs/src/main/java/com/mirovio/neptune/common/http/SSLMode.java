// Stand-in for the common HTTP library's TLS modes. CERT: server certificates are checked against the JVM's trust store.
package com.mirovio.neptune.common.http;

public enum SSLMode {
    CERT
}
