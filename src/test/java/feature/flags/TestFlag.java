package feature.flags;

/**
 * A flag as a caller builds one on {@link AbstractFeatureFlag}.
 */
public class TestFlag<T> extends AbstractFeatureFlag<T> {
    private final String key;
    private final T defaultValue;

    public TestFlag(FeatureFlagClient client, String key, T defaultValue) {
        super(client);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }
}
