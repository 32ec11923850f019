/*
 * Contract for a flag client: read a flag's current value, register handlers for value changes
 * (optionally with a factory that supplies the starting context), and close the client. isEquals
 * is built on getCurrentValue alone, so implementations get it for free.
 */
package feature.flags;

import feature.flags.context.Context;
import feature.flags.context.FeatureFlagContextFactory;

import java.util.Objects;
import java.util.function.Consumer;

public interface FeatureFlagClient {
    <T> void registerChangeListener(FeatureFlag<T> flag,
                                    FeatureFlagValueChangeHandler<T> handler);

    <T, U extends Context> void registerChangeListener(FeatureFlagContextFactory<U> initialContextFactory,
                                                       FeatureFlag<T> flag,
                                                       FeatureFlagValueChangeHandler<T> handler);

    <T> void registerChangeListenerWithEarlyEvaluation(FeatureFlag<T> flag, FeatureFlagValueChangeHandler<T> handler);

    <T, U extends Context> void registerChangeListenerWithEarlyEvaluation(FeatureFlagContextFactory<U> initialContextFactory,
                                                                          FeatureFlag<T> flag,
                                                                          FeatureFlagValueChangeHandler<T> handler);

    <T> T getCurrentValue(FeatureFlag<T> flag);

    <T, U extends Context> T getCurrentValue(FeatureFlagContextFactory<U> initialContextFactory, FeatureFlag<T> flag);

    /**
     * Reads the value once, compares it null-safely with the expected one, runs exactly one of the
     * two consumers with that value, then returns it.
     */
    default <T> T isEquals(FeatureFlag<T> featureFlag, T equals, Consumer<T> onEquals, Consumer<T> onUnequal) {
        var value = getCurrentValue(featureFlag);
        if (Objects.equals(equals, value)) {
            onEquals.accept(value);
        } else {
            onUnequal.accept(value);
        }
        return value;
    }

    void close();
}
