package com.torneno.features;

/**
 * Source of version strings that identify the running application.
 */
public interface VersionInfo {

    /**
     * Retrieves the latest tag for this application.
     * @return the latest tag.
     */
    String getLatestTag();

    /**
     * Retrieves the build version of this application
     * @return a human readable representation of the version
     */
    String getBuildVersion();
}
