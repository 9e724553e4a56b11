package com.lannebex.vdc;

/**
 * Build constants of the monitoring SDK.
 */
public final class BuildConfig {
    // The build number appended to the agent version "2.7.0.".
    public static final String JENKINS_BUILD_VERSION = "0";
}
