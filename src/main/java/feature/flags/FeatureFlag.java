/*
 * Describes a flag by its key, default value and current value, and converts a LaunchDarkly value
 * into the flag's type.
 */
package feature.flags;

import com.launchdarkly.sdk.LDValue;

public interface FeatureFlag<T> {
    String getKey();

    T getDefaultValue();

    T getCurrentValue();

    /**
     * Picks the converter from the default value's runtime type, e.g. a Boolean default uses
     * Convert.Boolean; any other type gives null.
     */
    default T toType(LDValue ldValue) {
        if (getDefaultValue() instanceof String) {
            return (T) LDValue.Convert.String.toType(ldValue);
        } else if (getDefaultValue() instanceof Boolean) {
            return (T) LDValue.Convert.Boolean.toType(ldValue);
        } else if (getDefaultValue() instanceof Double) {
            return (T) LDValue.Convert.Double.toType(ldValue);
        } else if (getDefaultValue() instanceof Integer) {
            return (T) LDValue.Convert.Integer.toType(ldValue);
        }
        return null;
    }
}
