/*
 * Defers building the real flag client until first use, then forwards each flag call to it. The
 * supplier runs at most once: delegate() reads the field, takes createLock, checks again and
 * stores the result in a ClientWrapper. initAsync can start that build early on a virtual thread,
 * so later calls find the client ready.
 */
package feature.flags;

import feature.flags.context.Context;
import feature.flags.context.FeatureFlagContextFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class LazyFeatureFlagClient implements FeatureFlagClient {
    private final Lock createLock = new ReentrantLock();

    /**
     * Builds the real client; it is called under createLock, and only while no client exists.
     */
    private final Supplier<FeatureFlagClient> factory;
    private ClientWrapper delegate;

    public LazyFeatureFlagClient(Supplier<FeatureFlagClient> factory) {
        this.factory = factory;
    }

    /**
     * Starts the build on a named virtual thread and returns at once; if another call builds
     * first, the second check in delegate() keeps the supplier from running twice.
     */
    public void initAsync() {
        if (!isInitialized()) {
            Thread.ofVirtual()
                  .name("init-feature-flag-client")
                  .start(this::delegate);
        }
    }

    /**
     * The fast path reads the field without locking; only a null seen there leads to the lock and
     * the second check. If the supplier throws, the field stays null and the next call tries
     * again.
     */
    private FeatureFlagClient delegate() {
        var temp = delegate;

        if (temp == null) {
            createLock.lock();

            try {
                if (delegate == null) {
                    delegate = new ClientWrapper(factory.get());
                }

                temp = delegate;
            } finally {
                createLock.unlock();
            }
        }

        return temp.client;
    }

    @Override
    public <T> void registerChangeListener(FeatureFlag<T> flag,
                                           FeatureFlagValueChangeHandler<T> handler) {
        delegate().registerChangeListener(flag, handler);
    }

    @Override
    public <T, U extends Context> void registerChangeListener(FeatureFlagContextFactory<U> initialContextFactory,
                                                              FeatureFlag<T> flag,
                                                              FeatureFlagValueChangeHandler<T> handler) {
        delegate().registerChangeListener(initialContextFactory, flag, handler);
    }

    @Override
    public <T> void registerChangeListenerWithEarlyEvaluation(FeatureFlag<T> flag,
                                                              FeatureFlagValueChangeHandler<T> handler) {
        delegate().registerChangeListenerWithEarlyEvaluation(flag, handler);
    }

    @Override
    public <T, U extends Context> void registerChangeListenerWithEarlyEvaluation(FeatureFlagContextFactory<U> initialContextFactory,
                                                                                 FeatureFlag<T> flag,
                                                                                 FeatureFlagValueChangeHandler<T> handler) {
        delegate().registerChangeListenerWithEarlyEvaluation(initialContextFactory, flag, handler);
    }

    @Override
    public <T> T getCurrentValue(FeatureFlag<T> flag) {
        return delegate().getCurrentValue(flag);
    }

    @Override
    public <T, U extends Context> T getCurrentValue(FeatureFlagContextFactory<U> initialContextFactory, FeatureFlag<T> flag) {
        return delegate().getCurrentValue(initialContextFactory, flag);
    }

    @Override
    public <T> T isEquals(FeatureFlag<T> featureFlag,
                          T equals,
                          Consumer<T> onEquals,
                          Consumer<T> onUnequal) {
        return delegate().isEquals(featureFlag, equals, onEquals, onUnequal);
    }

    /**
     * Reads the field under createLock; unlike delegate(), it never builds a client.
     */
    boolean isInitialized() {
        createLock.lock();
        try {
            return delegate != null;
        } finally {
            createLock.unlock();
        }
    }

    @Override
    public void close() {
        // The check comes first so that closing an unused client does not build one just to close
        // it.
        if (isInitialized()) {
            delegate().close();
        }
    }

    private record ClientWrapper(FeatureFlagClient client) { }
}
