package com.torneno.features.internal;

import com.torneno.features.SemVerConverter;
import com.torneno.features.VersionInfo;

/**
 * Supplies the SemVer version reported to LaunchDarkly.
 */
public final class FeatureToggleVersionProvider {
    private final VersionInfo versionInfo;
    private final SemVerConverter semVerConverter;

    public FeatureToggleVersionProvider(VersionInfo versionInfo, SemVerConverter semVerConverter) {
        this.versionInfo = versionInfo;
        this.semVerConverter = semVerConverter;
    }

    /**
     * Gets the version used to identify this application in LaunchDarkly.
     *
     * @return a SemVer compliant string (null if no version is available or the conversion fails)
     */
    public String getVersion() {
        try {
            String latestTag = versionInfo.getLatestTag();

            // The latest tag is preferred; the build version is used only when the tag is null or
            // empty.
            String version = isNullOrEmpty(latestTag) ? versionInfo.getBuildVersion() : latestTag;

            if (isNullOrEmpty(version)) {
                return null;
            }

            return semVerConverter.toSemVer(version);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
