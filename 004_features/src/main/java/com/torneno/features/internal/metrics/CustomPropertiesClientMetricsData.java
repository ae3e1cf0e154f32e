/*
 * Supplies timer settings for the isFeatureEnabled metric of the custom-properties client. The
 * expected range is 10 microseconds to 1 millisecond.
 */
package com.torneno.features.internal.metrics;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

public class CustomPropertiesClientMetricsData implements ClientMetricsData {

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
        // The six boundaries rise from 100 to 400 microseconds. Each call builds a new array, so a
        // caller that changes it cannot alter later results.
        return new Duration[]{
                Duration.of(100, ChronoUnit.MICROS),
                Duration.of(150, ChronoUnit.MICROS),
                Duration.of(200, ChronoUnit.MICROS),
                Duration.of(250, ChronoUnit.MICROS),
                Duration.of(300, ChronoUnit.MICROS),
                Duration.of(400, ChronoUnit.MICROS)};
    }
}
