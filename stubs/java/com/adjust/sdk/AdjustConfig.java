// Stand-in for the Adjust SDK v5 config (not the real library): holds what it is given for Adjust's
// log lines.
package com.adjust.sdk;

import android.content.Context;

public final class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;
    private LogLevel logLevel;
    private String externalDeviceId;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setExternalDeviceId(String externalDeviceId) {
        this.externalDeviceId = externalDeviceId;
    }

    @Override
    public String toString() {
        return "{appToken=" + appToken + ", environment=" + environment + ", logLevel=" + logLevel
                + ", externalDeviceId=" + externalDeviceId + "}";
    }
}
