package com.torneno.features;

/**
 * Contract for turning a loosely formatted version string into one that follows SemVer.
 */
public interface SemVerConverter {


    /**
     * Converts the given version into a SemVer compliant string
     * @param version A version string that can be parsed into a SemVer (e.g 19.1)
     * @return A SemVer compliant string (e.g 19.1.0-dev.0)
     */
    String toSemVer(String version);
}
