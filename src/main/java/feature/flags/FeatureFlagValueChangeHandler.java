/*
 * Callback that receives a flag's value before and after a change.
 */
package feature.flags;

@FunctionalInterface
public interface FeatureFlagValueChangeHandler<T> {

    void handle(T before, T after);
}
