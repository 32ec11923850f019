/*
 * Parses a decoded token payload into a JSONObject; malformed text makes the org.json constructor
 * throw.
 */
package feature.flags.context;

import java.util.function.Function;

import org.json.JSONObject;

class ToJsonObject implements Function<String, JSONObject> {

    @Override
    public JSONObject apply(String decodedBearerToken) {
        return new JSONObject(decodedBearerToken);
    }
}
