/*
 * Writes a boolean toggle under a namespaced key into a properties file, using a Commons
 * Configuration builder that reloads the file each second and autosaves each change. The three
 * suppliers are the only state: the public constructor derives all of them from one path, and
 * tests can inject them instead. Each set call runs inside
 * FeatureToggleSetterUtils.withRetryLogic. It first pauses if the file was modified less than a
 * second ago, then fetches the current configuration and sets the property, which autosave writes
 * back to the file.
 */
package com.torneno.features;

import com.torneno.features.internal.AppianNamespaces;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.builder.fluent.PropertiesBuilderParameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.reloading.PeriodicReloadingTrigger;

/**
 * Updates the custom properties file when in "custom properties" mode
 */
class CustomPropertiesFeatureToggleSetter implements FeatureToggleSetter {
    /**
     * Milliseconds, used both as the minimum age of the file's last write and as the length of the
     * sleep.
     */
    private static final long ONE_SECOND = 1000L;

    /**
     * Yields the builder's current configuration, which may be a freshly reloaded instance, so it
     * is fetched on each write rather than cached.
     */
    private final Supplier<PropertiesConfiguration> propertiesConfiguration;
    private final Supplier<Boolean> fileExistsSupplier;
    private final Supplier<Long> lastModifiedTimeSupplier;

    public CustomPropertiesFeatureToggleSetter(Path customPropertiesPath) {
        this(loadCustomProperties(customPropertiesPath),
            getFileExistsSupplier(customPropertiesPath),
            getLastModifiedSupplier(customPropertiesPath));
    }

    @VisibleForTesting
    CustomPropertiesFeatureToggleSetter(
            Supplier<PropertiesConfiguration> propertiesConfiguration,
            Supplier<Boolean> fileExistsSupplier,
            Supplier<Long> lastModifiedTimeSupplier) {
        this.propertiesConfiguration = propertiesConfiguration;
        this.fileExistsSupplier = fileExistsSupplier;
        this.lastModifiedTimeSupplier = lastModifiedTimeSupplier;
    }

    private static Supplier<PropertiesConfiguration> loadCustomProperties(Path customPropertiesPath) {
        if (Files.notExists(customPropertiesPath)) {
            throw new IllegalStateException("Custom properties file at \"" + customPropertiesPath + "\" does not exist");
        }

        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        // Makes autosave write every property back as "key=value".
        layout.setGlobalSeparator("=");

        PropertiesBuilderParameters reloadingParameters = new Parameters()
            .properties()
            .setEncoding("UTF-8")
            .setLayout(layout)
            .setPath(customPropertiesPath.toAbsolutePath().toString());

        ReloadingFileBasedConfigurationBuilder<PropertiesConfiguration> builder = new ReloadingFileBasedConfigurationBuilder<>(
            PropertiesConfiguration.class)
                .configure(reloadingParameters);
        builder.setAutoSave(true);
        // Polls the reloading controller once per second, so edits made to the file outside this
        // class are picked up by later getConfiguration calls.
        new PeriodicReloadingTrigger(builder.getReloadingController(), null, 1, TimeUnit.SECONDS).start();

        return () -> {
            try {
                // ConfigurationException is checked, so it is wrapped as an unchecked
                // IllegalStateException, which the retry loop treats like any other failure.
                return builder.getConfiguration();
            } catch (ConfigurationException e) {
                throw new IllegalStateException("Error loading custom properties", e);
            }
        };
    }

    private static Supplier<Boolean> getFileExistsSupplier(Path filepath) {
        // Evaluated on each call, so a file deleted after construction is noticed.
        return () -> Files.exists(filepath);
    }

    private static Supplier<Long> getLastModifiedSupplier(Path filepath) {
        return () -> {
            try {
                // An IOException, including one caused by the file vanishing after the existence
                // check, becomes an IllegalStateException and is retried by the surrounding loop.
                return Files.getLastModifiedTime(filepath).toMillis();
            } catch (IOException e) {
                throw new IllegalStateException(String.format("Cannot get last modified time of %s", filepath), e);
            }
        };
    }

    @Override
    public void setFeatureToggle(String featureId, boolean featureValue) {
        FeatureToggleSetterUtils.withRetryLogic(() -> {
            /*
             * If the custom properties file already exists, wait until a second has passed since its last modification
             * before updating it.
             */
            if (Boolean.TRUE.equals(fileExistsSupplier.get())) {
                advanceToNextSecond();
            }
            String fullPropertyId = AppianNamespaces.withNamespace(featureId);
            // The property is stored as a Boolean, and autosave persists it. The null return only
            // satisfies Callable<Void>.
            propertiesConfiguration.get().setProperty(fullPropertyId, featureValue);
            return null;
        });
    }

    private void advanceToNextSecond() {
        // The sleep is a full second, not the remainder: a file last modified at 10000 ms, checked
        // at 10400 ms, gives 10400 < 11000, so the thread sleeps until about 11400. At 11000 or
        // later there is no sleep.
        if (System.currentTimeMillis() < lastModifiedTimeSupplier.get() + ONE_SECOND) {
            try {
                Thread.sleep(ONE_SECOND);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag. The write still goes ahead right after.
                Thread.currentThread().interrupt();
            }
        }
    }
}
