/*
 * Checks that LazyFeatureFlagClient builds its delegate through the supplier once, and only when
 * needed: on the first flag read or through initAsync. It closes a delegate only if it built one.
 * create counts each build, and through an anonymous subclass each close, so the tests can compare
 * both counters.
 */
package feature.flags;

import static feature.flags.context.TestTokens.factory;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import feature.flags.launchdarkly.LaunchDarklyFeatureFlagClient;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LazyFeatureFlagClientTest {
    private final AtomicInteger created = new AtomicInteger();
    private final AtomicInteger closed = new AtomicInteger();

    private FeatureFlagClient create() {
        created.incrementAndGet();
        try {
            return new LaunchDarklyFeatureFlagClient(factory("tenant-a"), Path.of(getClass().getResource("/flags.json").toURI())) {
                @Override
                public void close() {
                    closed.incrementAndGet();
                    super.close();
                }
            };
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void createsTheDelegateOnceOnFirstUseAndHandsCallsOn() {
        var client = new LazyFeatureFlagClient(this::create);
        var flag = new TestFlag<>(client, "tenant-flag", "default");
        // Constructing the lazy client and a flag on it builds nothing yet.
        assertEquals(0, created.get());

        assertEquals("everyone", flag.getCurrentValue());
        // A call with another tenant's factory goes to the same delegate, which uses that factory
        // instead of its own. So "tenant-b" comes back and still only one delegate exists.
        assertEquals("tenant-b", client.getCurrentValue(factory("tenant-b"), flag));
        assertEquals(1, created.get());
        client.close();
        assertEquals(1, closed.get());
    }

    @Test
    void initAsyncCreatesTheDelegateOnAVirtualThread() throws Exception {
        var thread = new CompletableFuture<Thread>();
        var client = new LazyFeatureFlagClient(() -> {
            thread.complete(Thread.currentThread());
            return create();
        });

        // initAsync returns at once. The future records which thread ran the supplier, and that
        // thread must prove virtual within ten seconds.
        client.initAsync();
        assertTrue(thread.get(10, TimeUnit.SECONDS).isVirtual());
        // The later read reuses the delegate that initAsync built instead of building a second
        // one.
        assertEquals("from-file", new TestFlag<>(client, "string-flag", "default").getCurrentValue());
        assertEquals(1, created.get());
        client.close();
    }

    @Test
    void closeWithoutUseCreatesAndClosesNothing() {
        // Closing an unused client neither runs the supplier nor closes anything.
        new LazyFeatureFlagClient(this::create).close();

        assertEquals(0, created.get());
        assertEquals(0, closed.get());
    }
}
