/*
 * Boolean flag whose isEnabled returns the client's current value, unboxed.
 */
package feature.flags;

public interface EnableFeatureFlag extends FeatureFlag<Boolean> {

    default boolean isEnabled() {
        return getCurrentValue();
    }
}
