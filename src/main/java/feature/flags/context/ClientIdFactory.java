/*
 * Returns the token's client_id string; JSONObject.getString throws when the key is missing.
 */
package feature.flags.context;

import java.util.Objects;
import java.util.function.Function;

import org.json.JSONObject;

class ClientIdFactory implements Function<JSONObject, String> {

    @Override
    public String apply(JSONObject tokenJson) {
        return Objects.requireNonNull(tokenJson.getString("client_id"), "Key ('client_id') must be present");
    }
}
