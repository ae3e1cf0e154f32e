package com.torneno.features;

import io.opentracing.Tracer;

import java.io.IOException;
import java.util.Map;

/*
 * This is the service that provides feature toggle values.
 */
public interface FeatureToggleClient {
	boolean isFeatureEnabled(String featureId);
	Map<String, Boolean> getAllFeatureToggles();
	default void close() throws IOException {};
	default void setTracer(Tracer tracer) {};
	/**
	 * Implementations that don't override this report no mode and return null, so callers must
	 * handle a null mode.
	 */
	default FeatureToggleClientMode getMode() {
		return null;
	}
}
