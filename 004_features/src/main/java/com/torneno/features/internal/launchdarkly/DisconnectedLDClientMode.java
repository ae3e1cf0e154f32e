/*
 * Builds an offline LaunchDarkly client that reads flag values from local files and sends no
 * analytics events. The list of paths is copied at construction, so later changes to the caller's
 * list do not change which files are read.
 */
package com.torneno.features.internal.launchdarkly;

import com.torneno.features.FeatureToggleClientMode;
import com.launchdarkly.sdk.server.Components;
import com.launchdarkly.sdk.server.LDClient;
import com.launchdarkly.sdk.server.LDConfig;
import com.launchdarkly.sdk.server.integrations.FileData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Client which utilizes a LD file based client to fetch and return feature toggles.
 */
public class DisconnectedLDClientMode implements LDClientMode {
    private final List<Path> featureTogglesFilePaths;

    public DisconnectedLDClientMode(List<Path> featureTogglesFilePaths) {
        this.featureTogglesFilePaths = new ArrayList<>(featureTogglesFilePaths);
    }

    @Override
    public FeatureToggleClientMode getClientMode() {
        return FeatureToggleClientMode.LAUNCHDARKLY_DISCONNECTED;
    }

    @Override
    public LDClient getLDClient() {
        // Events are switched off with noEvents, so this client opens no event connection.
        LDConfig.Builder builder = new LDConfig.Builder().events(Components.noEvents());
        Path[] filePathsAsArray = featureTogglesFilePaths.toArray(new Path[0]);
        // Duplicate flag keys across files are handled with IGNORE instead of failing the load.
        // With autoUpdate set, the files are read again when they change on disk.
        builder.dataSource(
                FileData.dataSource().filePaths(filePathsAsArray).duplicateKeysHandling(FileData.DuplicateKeysHandling.IGNORE).autoUpdate(true)
        );
        // Non-null sdk key is required or LD library throws error.
        return new LDClient("nonnull sdk key", builder.build());
    }

    @Override
    public String getClientModeName() {
        return "Disconnected Mode";
    }

    @Override
    public String toString() {
        return "DisconnectedLDClientMode{" +
          "featureTogglesFilePaths=" + featureTogglesFilePaths +
          '}';
    }
}
