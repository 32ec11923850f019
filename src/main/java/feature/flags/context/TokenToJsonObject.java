/*
 * Turns a raw bearer token into its JSON payload by passing it through the splitter, then the
 * Base64 decoder, then ToJsonObject, each output feeding the next. An exception from any stage
 * propagates to the caller.
 */
package feature.flags.context;

import java.util.function.Function;

import org.json.JSONObject;

class TokenToJsonObject implements Function<String, JSONObject> {

    private static final BearerSplitter tokenSplitter = new BearerSplitter();
    private static final Base64Decode base64Decode = new Base64Decode();
    private static final ToJsonObject toJsonObject = new ToJsonObject();

    @Override
    public JSONObject apply(String token) {
        String encodedToken = tokenSplitter.apply(token);
        String decodedToken = base64Decode.apply(encodedToken);
        return toJsonObject.apply(decodedToken);
    }
}
