package com.torneno.features;

/*
 * Where a feature toggle client takes its values from.
 */
public enum FeatureToggleClientMode {
	/**
	 * Answers only the defaults each toggle was registered with.
	 */
	NOP,
	CUSTOM_PROPERTIES,
	LAUNCHDARKLY_DISCONNECTED,
	LAUNCHDARKLY_CONNECTED
}
