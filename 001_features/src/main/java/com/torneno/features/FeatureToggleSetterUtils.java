/*
 * Runs an action repeatedly until it succeeds or about five seconds have passed, pacing retries at
 * up to four per second with a Guava RateLimiter. The stopwatch supplier is injectable, so tests
 * can control elapsed time.
 */
package com.torneno.features;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

final class FeatureToggleSetterUtils {
    private static final int RETRY_TIMEOUT_SECONDS = 5;
    private static final int MAX_TRIES_PER_SECOND = 4;

    private FeatureToggleSetterUtils() {
        throw new IllegalStateException("Cannot initialize utility class");
    }

    public static void withRetryLogic(Callable<Void> callable) {
        withRetryLogic(callable, Stopwatch::createStarted);
    }

    @VisibleForTesting
    static void withRetryLogic(Callable<Void> callable, Supplier<Stopwatch> stopwatchSupplier) {
        // A new limiter is created on each call, so pacing is never shared between concurrent
        // callers.
        RateLimiter rateLimiter = RateLimiter.create(MAX_TRIES_PER_SECOND);
        Stopwatch stopwatch = stopwatchSupplier.get();
        while (true) {
            try {
                callable.call();
                return;
            } catch (Exception thrown) {
                // The pause comes before the time check. Attempts are spaced about 250 ms apart,
                // giving roughly twenty tries before the elapsed whole seconds reach 5 and only
                // the last exception is rethrown, wrapped.
                rateLimiter.acquire();
                if (stopwatch.elapsed(TimeUnit.SECONDS) >= RETRY_TIMEOUT_SECONDS) {
                    throw new RuntimeException(thrown);
                }
            }
        }
    }
}
