package com.mirovio.cms.device.utilities;

public class CommonHttpClientConstant {

    public static final int DEFAULT_RETRY_MAX = 3;
    public static final int DEFAULT_RETRY_INTERVAL_SECONDS = 5;

    private CommonHttpClientConstant() {
        // No need to construct for this class
    }
}
