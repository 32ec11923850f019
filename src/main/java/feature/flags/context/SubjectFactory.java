/*
 * Reads the sub claim of a decoded token's JSON payload as a string; org.json's getString throws
 * when the key is absent.
 */
package feature.flags.context;

import java.util.Objects;
import java.util.function.Function;

import org.json.JSONObject;

class SubjectFactory implements Function<JSONObject, String> {

    @Override
    public String apply(JSONObject tokenJson) {
        return Objects.requireNonNull(
                tokenJson.getString("sub"),
                "Key ('sub') must be present");
    }
}
