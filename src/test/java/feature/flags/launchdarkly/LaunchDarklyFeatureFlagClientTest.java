/*
 * Exercises LaunchDarklyFeatureFlagClient through each way of building it. The ways are a flags
 * file path, a URL, no source (offline), an SDK key while the service is unreachable, and a
 * caller's own LDClient. Flags are read through TestFlag, whose default fixes the expected type.
 * Contexts come from TestTokens factories, and the change test rewrites a temporary flags file
 * that the client watches.
 */
package feature.flags.launchdarkly;

import static feature.flags.TestFlag.writeStringFlag;
import static feature.flags.context.TestTokens.factory;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.launchdarkly.sdk.LDContext;
import com.launchdarkly.sdk.LDValue;
import com.launchdarkly.sdk.server.Components;
import com.launchdarkly.sdk.server.LDClient;
import com.launchdarkly.sdk.server.LDConfig;
import com.launchdarkly.sdk.server.integrations.TestData;

import feature.flags.FeatureFlagClient;
import feature.flags.TestFlag;
import feature.flags.context.ContextFactory;

import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchDarklyFeatureFlagClientTest {
    /**
     * The flags file on the test classpath, read by path here and by URL in the URL test.
     */
    private static final URL FLAGS = LaunchDarklyFeatureFlagClientTest.class.getResource("/flags.json");

    private static Path flagsPath() throws Exception {
        return Path.of(FLAGS.toURI());
    }

    @Test
    void pathClientServesTheFilesValuesAndDefaultsForOtherTypesAndMissingFlags() throws Exception {
        var client = new LaunchDarklyFeatureFlagClient(factory("tenant-a"), flagsPath());

        assertEquals("from-file", new TestFlag<>(client, "string-flag", "default").getCurrentValue());
        assertEquals(true, new TestFlag<>(client, "boolean-flag", false).getCurrentValue());
        assertEquals(2.5, new TestFlag<>(client, "double-flag", 0.0).getCurrentValue());
        assertEquals(7, new TestFlag<>(client, "integer-flag", 0).getCurrentValue());
        // A Long default has no conversion in toType, so this flag yields its default 1L.
        assertEquals(1L, new TestFlag<>(client, "long-flag", 1L).getCurrentValue());
        // A key absent from the file gives the flag's default.
        assertEquals("default", new TestFlag<>(client, "missing-flag", "default").getCurrentValue());
        client.close();
    }

    @Test
    void everyEvaluationBuildsItsContextFromTheFactory() throws Exception {
        var tenant = new AtomicReference<>("tenant-a");
        // The supplier reads the tenant reference on each call. Changing the reference between
        // reads therefore changes the context of the next evaluation without a new client.
        var client = new LaunchDarklyFeatureFlagClient(new ContextFactory(
                () -> factory(tenant.get()).buildFromCurrentSession()), flagsPath());
        var flag = new TestFlag<>(client, "tenant-flag", "default");

        assertEquals("everyone", flag.getCurrentValue());
        tenant.set("tenant-b");
        assertEquals("tenant-b", flag.getCurrentValue());
        // A factory passed with the call replaces the client's own, so tenant-a's value comes back
        // while the reference holds tenant-b.
        assertEquals("everyone", client.getCurrentValue(factory("tenant-a"), flag));
        client.close();
    }

    @Test
    void changeListenersGetOldAndNewValuesWhenTheFileChanges(@TempDir Path dir) throws Exception {
        var file = dir.resolve("flags.json");
        // The file exists before the client starts, so the first value is "before".
        writeStringFlag(file, "string-flag", "before");
        var client = new LaunchDarklyFeatureFlagClient(factory("tenant-a"), file);
        var flag = new TestFlag<>(client, "string-flag", "default");
        var calls = new LinkedBlockingQueue<String>();

        // Plain listeners fire only on changes. The early-evaluation variants also evaluate at
        // registration and report the current value as both old and new, with or without an
        // explicit factory.
        client.registerChangeListener(flag, (before, after) -> calls.add("plain " + before + ">" + after));
        client.registerChangeListener(factory("tenant-b"), flag,
                (before, after) -> calls.add("factory " + before + ">" + after));
        client.registerChangeListenerWithEarlyEvaluation(flag,
                (before, after) -> calls.add("early " + before + ">" + after));
        client.registerChangeListenerWithEarlyEvaluation(factory("tenant-b"), flag,
                (before, after) -> calls.add("early factory " + before + ">" + after));
        // Only the two early listeners have run so far, in registration order.
        assertEquals(List.of("early before>before", "early factory before>before"), List.copyOf(calls));

        calls.clear();
        writeStringFlag(file, "string-flag", "after");
        var changes = new HashSet<String>();
        // The watcher delivers changes on another thread in no fixed order. Each of the four calls
        // is awaited for up to 20 seconds and the results are compared as a set; a missing call
        // polls null and fails the comparison.
        for (int i = 0; i < 4; i++) {
            changes.add(calls.poll(20, TimeUnit.SECONDS));
        }
        assertEquals(Set.of("plain before>after", "factory before>after",
                "early before>after", "early factory before>after"), changes);
        client.close();
    }

    @Test
    void urlClientReadsResourcesInFoldersAndInJars() throws Exception {
        var inJar = URI.create("jar:file:/opt/app/app.jar!/flags.json").toURL();

        // The same read runs for a folder URL and a jar URL, with the URL as the failure message.
        for (var url : List.of(FLAGS, inJar)) {
            var client = new LaunchDarklyFeatureFlagClient(factory("tenant-a"), url);
            assertEquals("from-file", new TestFlag<>(client, "string-flag", "default").getCurrentValue(), url.toString());
            client.close();
        }
    }

    @Test
    void clientWithoutSourceIsOfflineAndReturnsDefaults() {
        var client = new LaunchDarklyFeatureFlagClient(factory("tenant-a"));

        // With no source the SDK client is offline, so every flag gives its default.
        assertTrue(client.getLaunchDarklySdkClient().isOffline());
        assertEquals("default", new TestFlag<>(client, "string-flag", "default").getCurrentValue());
        client.close();
    }

    @Test
    void onlineClientServesTheServiceLoadedStoreWhileTheServiceCannotBeReached() {
        // Surefire points every SDK connection at a closed loopback port.
        var client = new LaunchDarklyFeatureFlagClient(factory("tenant-a"), "sdk-test-key");

        // An SDK key makes an online client that never initializes here. The flag still comes from
        // the StoredFlags persistent store found through the service loader.
        assertFalse(client.getLaunchDarklySdkClient().isInitialized());
        assertEquals("from-store", new TestFlag<>(client, "stored-flag", "default").getCurrentValue());
        client.close();
    }

    @Test
    void ownSdkClientEvaluatesIsHandedBackAndClosed() {
        var testData = TestData.dataSource();
        testData.update(testData.flag("own-flag").valueForAll(LDValue.of("own")));
        // The caller's own SDK client is fed by TestData and sends no events, so it needs no
        // network.
        var ldClient = new LDClient("test-key", new LDConfig.Builder()
                .dataSource(testData).events(Components.noEvents()).build());
        FeatureFlagClient client = new LaunchDarklyFeatureFlagClient(factory("tenant-a"), ldClient);

        assertEquals("own", new TestFlag<>(client, "own-flag", "default").getCurrentValue());
        // The wrapper hands back the same SDK client instance, and closing the wrapper closes that
        // SDK client as well.
        assertSame(ldClient, ((LaunchDarklyFeatureFlagClient) client).getLaunchDarklySdkClient());
        client.close();
        // A closed SDK client no longer takes updates from its data source.
        testData.update(testData.flag("own-flag").valueForAll(LDValue.of("changed")));
        assertEquals("own", ldClient.stringVariation("own-flag", LDContext.create("anyone"), "default"));
    }
}
