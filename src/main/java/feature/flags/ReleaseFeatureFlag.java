/*
 * Boolean flag whose isReleased returns the client's current value, unboxed.
 */
package feature.flags;

public interface ReleaseFeatureFlag extends FeatureFlag<Boolean> {

    default boolean isReleased() {
        return getCurrentValue();
    }
}
