/*
 * Turns plain Java values into LaunchDarkly values: strings, integers, doubles and booleans map
 * directly, and lists become arrays by converting each element recursively.
 */
package feature.flags.context;

import com.launchdarkly.sdk.ArrayBuilder;
import com.launchdarkly.sdk.LDValue;

import java.util.List;

class LDConverter {

    private LDConverter() {
    }

    protected static LDValue convert(Object arg) {
        return switch (arg) {
            case String str -> LDValue.of(str);
            case Integer i -> LDValue.of(i);
            case Double d -> LDValue.of(d);
            case Boolean b -> LDValue.of(b);
            case List<?> list -> {
                ArrayBuilder arrayBuilder = LDValue.buildArray();

                list.forEach(obj -> {
                    arrayBuilder.add(LDConverter.convert(obj));
                });

                yield arrayBuilder.build();
            }
            // Other types throw IllegalStateException; null throws NullPointerException, since the
            // switch has no null case.
            default -> throw new IllegalStateException("Unexpected value: " + arg);
        };
    }
}
