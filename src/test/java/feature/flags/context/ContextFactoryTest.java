/*
 * Checks how a bearer token is classified by issuer and audience, and how buildContext turns each
 * type into a context. WID tokens are keyed by subject hash with the given tenant, IAM tokens take
 * their own claims, and OCMS tokens take the lines decoded from client_id. Unknown tokens, and
 * tokens without a tenant, give the shared Context.NEUTRAL. So does a session supplier that
 * returns null or throws.
 */
package feature.flags.context;

import static feature.flags.context.TestTokens.bearer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.launchdarkly.sdk.LDValue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ContextFactoryTest {
    /**
     * Claims shared by the IAM tokens below; each test appends an audience. The escaped quote just
     * before the closing delimiter ends the block with the closing quote of the tenant value.
     */
    private static final String IAM_CLAIMS = """
            "iss": "https://securetoken.google.com/hiidentity-shoppers", "sub": "shopper",
            "https://extendaretail.com/tenant": "tenant-i\"""";

    @Test
    void tokenTypeFollowsIssuerAndAudience() {
        assertEquals(Optional.of(Token.Type.WID), Token.of(bearer("{\"iss\": \"https://accounts.google.com\"}")).type());
        // An IAM issuer alone is not enough: the audience must be one the code accepts, so another
        // project's audience gives no type.
        assertEquals(Optional.of(Token.Type.IAM), Token.of(bearer("{" + IAM_CLAIMS + ", \"aud\": \"hiidentity-staff\"}")).type());
        assertEquals(Optional.empty(), Token.of(bearer("{" + IAM_CLAIMS + ", \"aud\": \"other-project\"}")).type());
        assertEquals(Optional.of(Token.Type.OCMS), Token.of(bearer("{\"iss\": \"https://auth.ocms.example/\"}")).type());
        assertEquals(Optional.empty(), Token.of(bearer("{\"iss\": \"https://accounts.example.org\"}")).type());
        // Text that is not a token gives an empty type rather than an exception.
        assertEquals(Optional.empty(), Token.of("not a token").type());
    }

    @Test
    void widContextIsKeyedBySubjectHashForTheGivenTenant() {
        var context = ContextFactory.buildContext("tenant-w",
                Token.of(bearer("{\"iss\": \"https://accounts.google.com\", \"sub\": \"abc\"}"))).context();

        // The key is the SHA-256 hex of the subject "abc", and the tenant comes from the first
        // argument of buildContext.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", context.getKey());
        assertEquals("tenant-w", context.getValue("tenantId").stringValue());
        assertFalse(context.isAnonymous());
    }

    @Test
    void iamContextTakesTenantPrivateEmailAnonymousAndReleasePreviewFeatures() {
        // For IAM tokens the tenant comes from the token's tenant claim, not from the first
        // argument.
        var context = ContextFactory.buildContext("ignored", Token.of(bearer("{" + IAM_CLAIMS + """
                , "aud": "hiidentity-shoppers", "email": "a@b.example", "anonymous": true,
                "previewFeatures": ["release.checkout", "beta.search"]}"""))).context();

        assertEquals("tenant-i", context.getValue("tenantId").stringValue());
        assertEquals("a@b.example", context.getValue("email").stringValue());
        // email is marked private and anonymous is copied from its claim. Of the two preview
        // features, release.checkout is kept and beta.search is dropped.
        assertEquals("email", context.getPrivateAttribute(0).toString());
        assertTrue(context.isAnonymous());
        assertEquals(LDValue.buildArray().add("release.checkout").build(), context.getValue("previewFeatures"));
    }

    @Test
    void ocmsContextIsKeyedByClientIdAndTakesItsLines() {
        // client_id is base64 of colon-separated lines. tid, iso_cc and store map to tenantId,
        // country and store; sfw is not taken and reads as null.
        var clientId = Base64.getEncoder().encodeToString(
                "tid: tenant-o\niso_cc: SE\nstore: 42\nsfw: 1.2\n".getBytes(StandardCharsets.UTF_8));
        var context = ContextFactory.buildContext("ignored", Token.of(bearer(
                "{\"iss\": \"https://auth.ocms.example/\", \"client_id\": \"" + clientId + "\"}"))).context();

        // The key is the encoded client_id itself, not its decoded text.
        assertEquals(clientId, context.getKey());
        assertEquals("tenant-o", context.getValue("tenantId").stringValue());
        assertEquals("SE", context.getValue("country").stringValue());
        assertEquals("42", context.getValue("store").stringValue());
        assertTrue(context.getValue("sfw").isNull());
    }

    @Test
    void unknownOrBrokenTokensGiveTheNeutralContext() {
        assertSame(Context.NEUTRAL, ContextFactory.buildContext("t", Token.of(bearer("{\"iss\": \"https://accounts.example.org\"}"))));
        // The replace renames the tenant claim, so this IAM token has no tenant and gives NEUTRAL.
        assertSame(Context.NEUTRAL, ContextFactory.buildContext("t", Token.of(bearer("{" + IAM_CLAIMS.replace("tenant", "other")
                + ", \"aud\": \"hiidentity-staff\"}"))));
        // A client_id that is not base64 also gives NEUTRAL, and so does one that decodes without
        // a tid line.
        assertSame(Context.NEUTRAL, ContextFactory.buildContext("t", Token.of(bearer(
                "{\"iss\": \"https://auth.ocms.example/\", \"client_id\": \"not base64!\"}"))));
        var clientIdWithoutTenant = Base64.getEncoder().encodeToString("store: 42\n".getBytes(StandardCharsets.UTF_8));
        assertSame(Context.NEUTRAL, ContextFactory.buildContext("t", Token.of(bearer(
                "{\"iss\": \"https://auth.ocms.example/\", \"client_id\": \"" + clientIdWithoutTenant + "\"}"))));
    }

    @Test
    void sessionContextComesFromTheSupplierOrIsNeutral() {
        var context = ContextFactory.buildContext("tenant-s", Token.of(bearer("{\"iss\": \"https://accounts.google.com\", \"sub\": \"s\"}")));

        // buildFromCurrentSession hands back the supplier's context unchanged. It falls back to
        // NEUTRAL when the supplier returns null or throws, and the exception does not escape.
        assertSame(context, new ContextFactory(() -> context).buildFromCurrentSession());
        assertSame(Context.NEUTRAL, new ContextFactory(() -> null).buildFromCurrentSession());
        assertSame(Context.NEUTRAL, new ContextFactory(() -> {
            throw new IllegalStateException("no session");
        }).buildFromCurrentSession());
    }
}
