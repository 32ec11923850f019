/*
 * Takes the middle dot-separated part of a bearer token, e.g. "Bearer aaa.bbb.ccc" gives "bbb";
 * fewer than two parts give "{}".
 */
package feature.flags.context;

import java.util.Objects;
import java.util.function.UnaryOperator;

class BearerSplitter implements UnaryOperator<String> {
    @Override
    public String apply(String token) {
        Objects.requireNonNull(token);
        token = token.replaceAll("[Bb]earer", "");
        var split = token.split("\\.");
        if (split.length > 1) {
            return Objects.requireNonNullElse(split[1], "{}");
        }
        return "{}";
    }
}
