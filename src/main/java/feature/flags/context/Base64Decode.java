/*
 * Decodes URL-safe Base64 into a UTF-8 string; malformed input makes the decoder throw
 * IllegalArgumentException.
 */
package feature.flags.context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.UnaryOperator;

class Base64Decode implements UnaryOperator<String> {

    @Override
    public String apply(String encoded) {
        return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
