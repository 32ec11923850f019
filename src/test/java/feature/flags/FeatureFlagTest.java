/*
 * Checks three things about typed flags built on AbstractFeatureFlag. They read values through
 * whichever client they hold, toType converts an LDValue to the type of the flag's default, and
 * isEquals picks a branch by comparing the current value. Enabled and Released wrap TestFlag with
 * a default of false, so that isEnabled and isReleased can be called on a boolean flag.
 */
package feature.flags;

import static feature.flags.context.TestTokens.factory;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.launchdarkly.sdk.LDValue;

import feature.flags.launchdarkly.LaunchDarklyFeatureFlagClient;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FeatureFlagTest {

    static class Enabled extends TestFlag<Boolean> implements EnableFeatureFlag {
        Enabled(FeatureFlagClient client, String key) {
            super(client, key, false);
        }
    }

    static class Released extends TestFlag<Boolean> implements ReleaseFeatureFlag {
        Released(FeatureFlagClient client, String key) {
            super(client, key, false);
        }
    }

    @Test
    void typedFlagsReadTheirValuesThroughTheirClient() throws Exception {
        var client = new LaunchDarklyFeatureFlagClient(factory("tenant-a"), Path.of(getClass().getResource("/flags.json").toURI()));

        assertEquals("from-file", new TestFlag<>(client, "string-flag", "default").getCurrentValue());
        assertTrue(new Enabled(client, "boolean-flag").isEnabled());
        assertTrue(new Released(client, "boolean-flag").isReleased());
        // A flag missing from the file falls back to its default false, so it counts as not
        // released.
        assertFalse(new Released(client, "missing-flag").isReleased());
        client.close();
    }

    @Test
    void toTypeConvertsToTheDefaultValuesType() {
        // With a null client only toType runs. An int 2 becomes 2.0 for a Double default, and 2.7
        // becomes 2 for an Integer default. A Long default yields null.
        assertEquals("text", new TestFlag<>(null, "flag", "default").toType(LDValue.of("text")));
        assertEquals(true, new TestFlag<>(null, "flag", false).toType(LDValue.of(true)));
        assertEquals(2.0, new TestFlag<>(null, "flag", 0.0).toType(LDValue.of(2)));
        assertEquals(2, new TestFlag<>(null, "flag", 0).toType(LDValue.of(2.7)));
        assertNull(new TestFlag<>(null, "flag", 0L).toType(LDValue.of(2)));
    }

    @Test
    void isEqualsRunsTheMatchingBranchWithTheCurrentValue() {
        // Without a flag source the client returns the default, so the current value here is
        // "default".
        var client = new LaunchDarklyFeatureFlagClient(factory("tenant-a"));
        var flag = new TestFlag<>(client, "string-flag", "default");
        List<String> calls = new ArrayList<>();

        // Both calls return the current value. The first compares equal and runs only the equal
        // branch; the second runs only the unequal branch. Each branch gets the current value, as
        // the call list shows.
        assertEquals("default", client.isEquals(flag, "default", v -> calls.add("equal " + v), v -> calls.add("unequal " + v)));
        assertEquals("default", client.isEquals(flag, "other", v -> calls.add("equal " + v), v -> calls.add("unequal " + v)));
        assertEquals(List.of("equal default", "unequal default"), calls);
        client.close();
    }
}
