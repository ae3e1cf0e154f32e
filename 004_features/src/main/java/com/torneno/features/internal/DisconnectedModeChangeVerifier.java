/*
 * Blocks until a LaunchDarkly client reports an expected boolean for one toggle, or until a
 * timeout. At construction the client is unwrapped from a composite. On the first wait the
 * verifier binds to the underlying LDClient's evaluation and flag tracker, and fails if the client
 * is not a LaunchDarkly one. Each wait builds a FeatureToggleChange with its own semaphore,
 * registers a flag change listener, checks the current value, then waits for the listener to
 * release a permit and finally removes the listener.
 */
package com.torneno.features.internal;

import com.torneno.features.FeatureToggleClient;
import com.google.common.annotations.VisibleForTesting;
import com.launchdarkly.sdk.server.LDClient;
import com.launchdarkly.sdk.server.interfaces.FlagChangeEvent;
import com.launchdarkly.sdk.server.interfaces.FlagChangeListener;
import com.launchdarkly.sdk.server.interfaces.FlagTracker;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Waits until a feature toggle change in disconnected mode has been picked up by the Launch Darkly client.
 * Usage:
 *
 * new DisconnectedModeChangeVerifier(launchDarklyFeatureToggleClient).waitForChange("my.feature_toggle.id", true, 1000, TimeUnit.MILLISECONDS);
 *
 * A TimeoutException is thrown if the expected value is not seen within the given time.
 */
public class DisconnectedModeChangeVerifier {
  private final FeatureToggleClient featureToggleClient;
  /**
   * Set lazily by init together with flagTracker; a null flagTracker marks that init has not run.
   */
  private BiFunction<String, Boolean, Boolean> boolVariation;
  private FlagTracker flagTracker;
  private final Supplier<Semaphore> semaphoreSupplier;

  public DisconnectedModeChangeVerifier(FeatureToggleClient featureToggleClient) {
    this(featureToggleClient, () -> new Semaphore(0));
  }

  @VisibleForTesting
  public DisconnectedModeChangeVerifier(FeatureToggleClient featureToggleClient, Supplier<Semaphore> semaphoreSupplier) {
    // Unwrapping keeps only the primary client, so a composite's killswitch route is not consulted
    // while waiting.
    this.featureToggleClient = unwrapCompositeClient(featureToggleClient);
    this.semaphoreSupplier = semaphoreSupplier;
  }

  public void waitForChange(String featureId, Boolean expectedValue, int timeout, TimeUnit timeUnit) throws Exception {
    // Binding happens on first use, so a verifier built for a non-LaunchDarkly client fails only
    // when waitForChange is called.
    if(flagTracker == null) init();

    new FeatureToggleChange(featureId, expectedValue).waitForChange(timeout, timeUnit);
  }

  private static FeatureToggleClient unwrapCompositeClient(FeatureToggleClient featureToggleClient) {
    if(featureToggleClient instanceof CompositeFeatureToggleClient) {
      return ((CompositeFeatureToggleClient) featureToggleClient).getFeatureToggleClient();
    }
    return featureToggleClient;
  }

  private void init() {
    if(featureToggleClient instanceof LaunchDarklyFeatureToggleClient) {
      LaunchDarklyFeatureToggleClient launchDarklyClient = (LaunchDarklyFeatureToggleClient)featureToggleClient;
      LDClient ldClient = launchDarklyClient.getLDClient();
      // Reads currentUser on every evaluation rather than capturing it once.
      this.boolVariation = (featureId, defaultValue) -> ldClient.boolVariation(featureId, launchDarklyClient.currentUser(), defaultValue);
      this.flagTracker = ldClient.getFlagTracker();
    } else {
      throw new IllegalStateException(String.format("Cannot use DisconnectedModeChangeVerifier with non-disconnectedMode client (was %s)", featureToggleClient));
    }
  }

  private final class FeatureToggleChange {
    private final String featureId;
    private final Boolean expectedValue;
    private final Semaphore semaphore;

    private FeatureToggleChange(String featureId, Boolean expectedValue) {
      this.featureId = featureId;
      this.expectedValue = expectedValue;
      // The default supplier gives a new zero-permit semaphore each time, so permits left by an
      // earlier wait never satisfy a later one.
      this.semaphore = semaphoreSupplier.get();
    }

    private void waitForChange(int timeout, TimeUnit timeUnit) throws Exception {
      withFlagChangeListener(() -> {
        // The listener is already registered when the current value is checked. A change that
        // lands between the check and tryAcquire therefore still releases a permit and is not
        // missed.
        if (!changeWentThrough() && !semaphore.tryAcquire(timeout, timeUnit)) {
          throw new TimeoutException(String.format("%s not set to %s in %d %s", featureId, expectedValue, timeout, timeUnit));
        }
        return null;
      });
    }

    private void withFlagChangeListener(Callable<Void> callable) throws Exception {
      FlagChangeListener flagChangeListener = this::flagChangeListener;
      try {
        flagTracker.addFlagChangeListener(flagChangeListener);
        callable.call();
      } finally {
        // Removed in finally so a timeout or an evaluation error does not leave the listener
        // attached to the tracker.
        flagTracker.removeFlagChangeListener(flagChangeListener);
      }
    }

    private void flagChangeListener(FlagChangeEvent event) {
      // Re-evaluates on each matching event instead of trusting the event, so a change to the same
      // flag that does not reach the expected value leaves the semaphore at zero.
      if(featureId.equals(event.getKey()) && changeWentThrough()) {
        semaphore.release();
      }
    }

    private boolean changeWentThrough() {
      // evaluate with the opposite default so an unknown flag never counts as changed
      boolean fallthroughValue = !expectedValue;
      // Example: waiting for false evaluates with default true, so an absent flag yields true and
      // the wait continues.
      return boolVariation.apply(featureId, fallthroughValue).equals(expectedValue);
    }
  }
}
