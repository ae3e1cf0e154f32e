/*
 * Supplies isFeatureEnabled timer settings for LaunchDarkly clients. The expected range is the
 * same 10 microseconds to 1 millisecond as the custom-properties data; only the boundary list
 * differs.
 */
package com.torneno.features.internal.metrics;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

public class LaunchDarklyClientMetricsData implements ClientMetricsData {
    @Override
    public Duration getIsFeatureEnabledMinDuration() {
        return Duration.of(10, ChronoUnit.MICROS);
    }

    @Override
    public Duration getIsFeatureEnabledMaxDuration() {
        return Duration.ofMillis(1);
    }

    @Override
    public Duration[] getIsFeatureEnabledBuckets() {
        // Adds a 75 microsecond boundary below the 100 to 400 microsecond set, giving seven
        // buckets. FeatureToggleMetrics passes them to the timer's sla option.
        return new Duration[]{
                Duration.of(75, ChronoUnit.MICROS),
                Duration.of(100, ChronoUnit.MICROS),
                Duration.of(150, ChronoUnit.MICROS),
                Duration.of(200, ChronoUnit.MICROS),
                Duration.of(250, ChronoUnit.MICROS),
                Duration.of(300, ChronoUnit.MICROS),
                Duration.of(400, ChronoUnit.MICROS)};
    }
}
