/*
 * Serves one fixed flag to the LaunchDarkly SDK as a persistent store. Reads look the flag up by
 * data kind name and key, and writes throw. The store reports itself initialized and available at
 * all times.
 */
package feature.flags.launchdarkly;

import com.launchdarkly.sdk.server.subsystems.DataStoreTypes.DataKind;
import com.launchdarkly.sdk.server.subsystems.DataStoreTypes.FullDataSet;
import com.launchdarkly.sdk.server.subsystems.DataStoreTypes.KeyedItems;
import com.launchdarkly.sdk.server.subsystems.DataStoreTypes.SerializedItemDescriptor;
import com.launchdarkly.sdk.server.subsystems.PersistentDataStore;

import java.util.Map;

/**
 * A read-only data store as a caller plugs one in through META-INF/services: it holds the flag
 * "stored-flag" that an earlier run saved.
 */
public class StoredFlags implements PersistentDataStore {
    /**
     * Keyed by data kind name, then by item key. The flag is on, has one variation and falls
     * through to it, so every context gets "from-store" at version 1.
     */
    private final Map<String, Map<String, SerializedItemDescriptor>> items = Map.of("features", Map.of(
            "stored-flag", new SerializedItemDescriptor(1, false, """
                    {"key": "stored-flag", "version": 1, "on": true, "variations": ["from-store"],
                     "fallthrough": {"variation": 0}, "offVariation": 0}""")));

    @Override
    public void init(FullDataSet<SerializedItemDescriptor> allData) {
        // The store holds only its built-in flag, so full loads from the SDK are refused.
        throw new UnsupportedOperationException("read-only store");
    }

    @Override
    public SerializedItemDescriptor get(DataKind kind, String key) {
        // An unknown kind or key gives null.
        return items.getOrDefault(kind.getName(), Map.of()).get(key);
    }

    @Override
    public KeyedItems<SerializedItemDescriptor> getAll(DataKind kind) {
        // An unknown kind gives an empty set of items rather than null.
        return new KeyedItems<>(items.getOrDefault(kind.getName(), Map.of()).entrySet());
    }

    @Override
    public boolean upsert(DataKind kind, String key, SerializedItemDescriptor item) {
        // Single-item writes are refused in the same way as full loads.
        throw new UnsupportedOperationException("read-only store");
    }

    @Override
    public boolean isInitialized() {
        // A constant true, whatever the data source has done.
        return true;
    }

    @Override
    public boolean isStoreAvailable() {
        return true;
    }

    @Override
    public void close() {
    }
}
