// Stand-in for the common HTTP library's retry policy: how many attempts, how long between them, and on which errors.
package com.mirovio.neptune.common.http.retry;

import java.io.IOException;

public class SimpleRetryPolicy {

    private int maxAttempts = 1;
    private long retryIntervalMillis;
    private Class<?>[] retryOnExceptions = { IOException.class };

    public SimpleRetryPolicy() {
    }

    public SimpleRetryPolicy(int maxAttempts, long retryIntervalMillis) {
        this.maxAttempts = maxAttempts;
        this.retryIntervalMillis = retryIntervalMillis;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /** In seconds, as the callers' "...interval.seconds" settings give it. */
    public void setRetryInterval(int retryIntervalSeconds) {
        this.retryIntervalMillis = retryIntervalSeconds * 1000L;
    }

    public void setRetryOnExceptions(Class<?>[] retryOnExceptions) {
        this.retryOnExceptions = retryOnExceptions;
    }

    public long getRetryIntervalMillis() {
        return retryIntervalMillis;
    }

    /** Whether a failure of the given attempt (the first is 1) is tried again. */
    public boolean canRetry(int attempt, Exception failure) {
        if (attempt >= maxAttempts) {
            return false;
        }
        for (Class<?> type : retryOnExceptions) {
            if (type.isInstance(failure)) {
                return true;
            }
        }
        return false;
    }
}
