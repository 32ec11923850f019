/*
 * Checks that Context.serialize and Context.deserialize turn a built context into text and back
 * into an equal one. Text that is not base64, or that decodes to JSON holding no valid context,
 * deserializes to the shared NEUTRAL instance.
 */
package feature.flags.context;

import static feature.flags.context.TestTokens.bearer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class ContextTest {

    @Test
    void serializedContextDeserializesToAnEqualContext() {
        // Its JSON encodes to standard base64 text that holds a '+'.
        var context = ContextFactory.buildContext("Ten?>~",
                Token.of(bearer("{\"iss\": \"https://accounts.google.com\", \"sub\": \"abc\"}")));

        assertEquals(context, Context.deserialize(Context.serialize(context)));
    }

    @Test
    void textHoldingNoValidContextGivesTheNeutralContext() {
        // This is valid base64 of JSON with a kind but no key, and it still does not parse as a
        // context.
        var notAContext = Base64.getEncoder().encodeToString("{\"kind\": \"user\"}".getBytes(StandardCharsets.UTF_8));

        assertSame(Context.NEUTRAL, Context.deserialize(notAContext));
        assertSame(Context.NEUTRAL, Context.deserialize("not base64!"));
    }
}
