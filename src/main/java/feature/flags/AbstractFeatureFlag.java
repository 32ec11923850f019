/*
 * Base class for flags that hold a client and ask it for their own current value.
 */
package feature.flags;

public abstract class AbstractFeatureFlag<T> implements FeatureFlag<T> {
    private final FeatureFlagClient client;

    protected AbstractFeatureFlag(FeatureFlagClient client) {
        this.client = client;
    }


    @Override
    public T getCurrentValue() {
        return client.getCurrentValue(this);
    }

}
