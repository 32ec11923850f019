package feature.flags.context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Unsigned bearer tokens for tests, and a context factory built from one as a caller builds it.
 */
public final class TestTokens {

    private TestTokens() {
    }

    public static String bearer(String claims) {
        var encoder = Base64.getUrlEncoder().withoutPadding();
        return "Bearer " + encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
               + "." + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }

    public static ContextFactory factory(String tenantId) {
        var token = Token.of(bearer("{\"iss\":\"https://accounts.google.com\",\"sub\":\"workload\"}"));
        return new ContextFactory(() -> ContextFactory.buildContext(tenantId, token));
    }
}
