package com.torneno.features.internal.metrics;

import java.time.Duration;

/**
 * Interface for holding the appropriate data to create a {@link io.micrometer.core.instrument.Timer} for a feature toggle metric.
 */
public interface ClientMetricsData {
    /**
     * Together these bound the expected range and SLA buckets of the isFeatureEnabled timer.
     */
    Duration getIsFeatureEnabledMinDuration();
    Duration getIsFeatureEnabledMaxDuration();
    Duration[] getIsFeatureEnabledBuckets();
}
