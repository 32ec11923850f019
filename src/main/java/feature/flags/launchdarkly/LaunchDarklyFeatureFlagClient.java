/*
 * Adapts the LaunchDarkly server SDK to the FeatureFlagClient interface. Each constructor fixes
 * one LDClient and a default context factory. The options are a fully offline client, an online
 * client keyed by an access key with an optional persistent store found through ServiceLoader, a
 * client fed from a classpath resource or a file, or a client supplied by the caller. Every value
 * read and listener registration builds an LDContext from a factory's current session, then calls
 * the SDK with the flag key; overloads without a factory use the stored one. close shuts the
 * LDClient down.
 */
package feature.flags.launchdarkly;

import com.launchdarkly.sdk.LDContext;
import com.launchdarkly.sdk.server.Components;
import com.launchdarkly.sdk.server.LDClient;
import com.launchdarkly.sdk.server.LDConfig;
import com.launchdarkly.sdk.server.integrations.FileData;
import com.launchdarkly.sdk.server.integrations.FileDataSourceBuilder;
import com.launchdarkly.sdk.server.subsystems.PersistentDataStore;

import feature.flags.FeatureFlag;
import feature.flags.FeatureFlagClient;
import feature.flags.FeatureFlagValueChangeHandler;
import feature.flags.context.Context;
import feature.flags.context.FeatureFlagContextFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaunchDarklyFeatureFlagClient implements FeatureFlagClient {

    private static final Logger LOG = LoggerFactory.getLogger(LaunchDarklyFeatureFlagClient.class);

    /**
     * Name looked up first as an environment variable, then as a system property, to set the
     * persistent store's cache time in seconds.
     */
    private static final String FEATURE_FLAG_CLIENT_TTL = "FEATURE_FLAG_CLIENT_TTL";

    /**
     * Cache seconds used when neither the variable nor the property is set.
     */
    private static final int DEFAULT_STORE_TTL = 15;

    /**
     * Marks where a jar URL's path switches to the resource path inside the jar; split treats it
     * as a regex, which matches it literally since it holds no special characters.
     */
    public static final String JAR_RESOURCE_SEPARATOR = "jar!/";

    /**
     * The single SDK client behind every evaluation and listener; close shuts it down.
     */
    private final LDClient launchDarklySdkClient;

    /**
     * Context factory used by the overloads that take no factory of their own.
     */
    private final FeatureFlagContextFactory<?> contextFactory;

    /**
     * Creates a client that is always offline and always returns default values.
     *
     * @param contextFactory Provided context factory for creating contexts
     */
    public LaunchDarklyFeatureFlagClient(FeatureFlagContextFactory<?> contextFactory) {
        LOG.debug("Using an offline version of the LaunchDarkly SDK client that always returns the default value of a feature flag");
        // In offline mode the key is never sent, so any string works here and variation calls
        // return the supplied default.
        this.launchDarklySdkClient = new LDClient("sample-invalid-key", new LDConfig.Builder()
                .offline(true) // Never makes any network calls
                .build());
        this.contextFactory = contextFactory;
    }

    /**
     * Client backed by an online feature flag client.
     *
     * @param contextFactory Provided context factory for creating contexts
     * @param accessKey      The access key to the LaunchDarkly feature flag service
     */
    public LaunchDarklyFeatureFlagClient(FeatureFlagContextFactory<?> contextFactory, String accessKey) {
        LOG.debug("Using an online version of the LaunchDarkly SDK client");
        LDConfig.Builder config = new LDConfig.Builder();

        // Use a persistent data store if one is available on the classpath
        ServiceLoader.load(PersistentDataStore.class).findFirst()
                .map(ds -> {
                    // The environment variable wins over the system property; "30" caches for 30
                    // seconds, while a non-numeric value throws NumberFormatException out of this
                    // constructor.
                    Integer ttl = Optional.ofNullable(System
                            .getenv(FEATURE_FLAG_CLIENT_TTL))
                            .or(() -> Optional.ofNullable(System.getProperty(FEATURE_FLAG_CLIENT_TTL)))
                            .map(Integer::parseInt)
                            .orElse(DEFAULT_STORE_TTL);
                    LOG.info("Found a DataStore implementation on classpath: {}", ds.getClass().getSimpleName());
                    // The factory lambda ignores its argument and hands back the one discovered
                    // instance.
                    return Components.persistentDataStore(unused -> ds).cacheSeconds(ttl);
                })
                .ifPresent(config::dataStore);

        this.contextFactory = contextFactory;
        // Built last so that the data store chosen above is part of the config.
        this.launchDarklySdkClient = new LDClient(accessKey, config.build());
    }

    /**
     * Client that supports an offline flag. Use this client in the case where the feature flags
     * should be derived from an offline version supplied externally from LaunchDarkly.
     *
     * @param contextFactory                    Provided context factory for creating contexts
     * @param offlineFeatureFlagClasspathResource Path to the offline feature flags JSON file
     */
    public LaunchDarklyFeatureFlagClient(FeatureFlagContextFactory<?> contextFactory,
                                         URL offlineFeatureFlagClasspathResource) {
        LOG.debug("Using an offline version of the LaunchDarkly SDK client with a local feature flag state resource file at {}", offlineFeatureFlagClasspathResource);
        this.contextFactory = contextFactory;

        // A resource in a folder is read from its file; one in a jar by its path inside the jar
        var dataSourceConfigurer = "file".equals(offlineFeatureFlagClasspathResource.getProtocol())
                ? FileData.dataSource().filePaths(Path.of(URI.create(offlineFeatureFlagClasspathResource.toString())))
                : FileData.dataSource().classpathResources(extractFileFromJarPath(offlineFeatureFlagClasspathResource.getPath()));

        this.launchDarklySdkClient = initializeOfflineClient(dataSourceConfigurer);
    }

    /**
     * Client that supports an offline flag. Use this client in the case where the feature flags
     * should be derived from an offline version supplied externally from LaunchDarkly.
     *
     * @param contextFactory Provided context factory for creating contexts
     * @param offlineFeatureFlagFilePath Path to the offline feature flags JSON file
     */
    public LaunchDarklyFeatureFlagClient(FeatureFlagContextFactory<?> contextFactory,
                                         Path offlineFeatureFlagFilePath) {
        LOG.debug("Using an offline version of the LaunchDarkly SDK client with a local feature flag state file at {}", offlineFeatureFlagFilePath);
        this.contextFactory = contextFactory;

        // autoUpdate lets the SDK reload flags when the file changes; the classpath-resource
        // constructor does not set it.
        var dataSourceConfigurer = FileData.dataSource()
                .filePaths(offlineFeatureFlagFilePath)
                .autoUpdate(true);

        this.launchDarklySdkClient = initializeOfflineClient(dataSourceConfigurer);
    }

    /**
     * Example: the path "file:/app/lib.jar!/flags/offline.json" yields "flags/offline.json". A
     * path without the separator comes back unchanged, and with several separators only the text
     * between the first and second is kept.
     */
    private String extractFileFromJarPath(String path) {
        String[] jarParts = path.split(JAR_RESOURCE_SEPARATOR);
        return jarParts.length > 1 ? jarParts[1] : path;
    }

    /**
     * Flags come from the file data source and noEvents turns off analytics events, so the
     * placeholder key is not used to fetch flags.
     */
    private static LDClient initializeOfflineClient(FileDataSourceBuilder dataSourceConfigurer) {
        var config = new LDConfig.Builder()
                .dataSource(dataSourceConfigurer)
                .events(Components.noEvents())
                .build();

        return new LDClient("invalid-ignored-access-key", config);
    }

    /**
     * Wraps an already built LDClient, which close on this object will then shut down.
     */
    public LaunchDarklyFeatureFlagClient(FeatureFlagContextFactory<?> contextFactory, LDClient ldClient) {
        this.contextFactory = contextFactory;
        this.launchDarklySdkClient = ldClient;
    }

    @Override
    public <T> void registerChangeListener(FeatureFlag<T> featureFlag,
                                           FeatureFlagValueChangeHandler<T> featureFlagValueChangeHandler) {

        // Delegates to the factory overload with the context factory stored at construction.
        registerChangeListener(contextFactory, featureFlag, featureFlagValueChangeHandler);
    }

    @Override
    public <T, U extends Context> void registerChangeListener(FeatureFlagContextFactory<U> contextFactory,
                                                              FeatureFlag<T> featureFlag,
                                                              FeatureFlagValueChangeHandler<T> featureFlagValueChangeHandler) {
        // The context is built once at registration, so the listener follows the session that was
        // current at that moment, not later ones.
        LDContext launchDarklyContext = contextFactory.buildFromCurrentSession().context();

        // Each change event's old and new values are converted through the flag's toType before
        // reaching the handler.
        this.launchDarklySdkClient.getFlagTracker().addFlagValueChangeListener(
                featureFlag.getKey(),
                launchDarklyContext,
                event -> featureFlagValueChangeHandler.handle(featureFlag.toType(event.getOldValue()),
                                                              featureFlag.toType(event.getNewValue()))
        );
    }

    @Override
    public <T> void registerChangeListenerWithEarlyEvaluation(FeatureFlag<T> featureFlag,
                                                              FeatureFlagValueChangeHandler<T> featureFlagValueChangeHandler) {
        registerChangeListenerWithEarlyEvaluation(contextFactory, featureFlag, featureFlagValueChangeHandler);
    }

    @Override
    public <T, U extends Context> void registerChangeListenerWithEarlyEvaluation(FeatureFlagContextFactory<U> contextFactory,
                                                                                 FeatureFlag<T> featureFlag,
                                                                                 FeatureFlagValueChangeHandler<T> featureFlagValueChangeHandler) {
        // Registers first, then reads the current value and passes it as both old and new, so the
        // handler gets an initial call without any change event.
        registerChangeListener(contextFactory, featureFlag, featureFlagValueChangeHandler);
        T currentValue = getCurrentValue(contextFactory, featureFlag);
        featureFlagValueChangeHandler.handle(currentValue, currentValue);
    }

    @Override
    public <T> T getCurrentValue(FeatureFlag<T> featureFlag) {
        return getCurrentValue(contextFactory, featureFlag);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, U extends Context> T getCurrentValue(FeatureFlagContextFactory<U> contextFactory,
                                                    FeatureFlag<T> featureFlag) {
        // Build a new context for each call
        LDContext featureContext = contextFactory.buildFromCurrentSession().context();

        // Evaluate with the Java SDK
        return switch (featureFlag.getDefaultValue().getClass().getSimpleName()) {
            // The branch is picked by the runtime class name of the default value. A default of
            // Boolean.FALSE picks boolVariation, and the result is boxed and cast back to T. A
            // null default throws NullPointerException before any branch runs.
            case "String" -> (T) launchDarklySdkClient.stringVariation(
                    featureFlag.getKey(), featureContext, (String) featureFlag.getDefaultValue());
            case "Boolean" -> (T) Boolean.valueOf(launchDarklySdkClient.boolVariation(
                    featureFlag.getKey(), featureContext, (Boolean) featureFlag.getDefaultValue()));
            case "Double" -> (T) Double.valueOf(launchDarklySdkClient.doubleVariation(
                    featureFlag.getKey(), featureContext, (Double) featureFlag.getDefaultValue()));
            case "Integer" -> (T) Integer.valueOf(launchDarklySdkClient.intVariation(
                    featureFlag.getKey(), featureContext, (Integer) featureFlag.getDefaultValue()));
            // Types with no branch, a Long default for example, never reach the SDK; the default
            // value comes back unchanged.
            default -> {
                LOG.warn("Unsupported feature flag type for '{}', returning the default value", featureFlag.getKey());
                yield featureFlag.getDefaultValue();
            }
        };
    }

    @Override
    public void close() {
        // An IOException from closing is logged and swallowed, so close never passes it to the
        // caller.
        try {
            this.launchDarklySdkClient.close();
        } catch (IOException e) {
            LOG.error("Error while closing the LaunchDarkly LDClient during shutdown", e);
        }
    }

    /**
     * Returns the same LDClient instance that close shuts down.
     */
    public LDClient getLaunchDarklySdkClient() {
        return launchDarklySdkClient;
    }
}
