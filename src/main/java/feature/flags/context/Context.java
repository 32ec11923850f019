/*
 * Builds LaunchDarkly user contexts from workload identity, IAM and OCMS bearer tokens and moves
 * them between services as URL-safe Base64 JSON. Each builder parses the token to JSON, calls
 * buildCommonContext for the key, userType, preview features and extra attributes, then adds its
 * own tenant, anonymity and other fields. Builder failures are logged and give NEUTRAL. SYSTEM and
 * NEUTRAL are fixed anonymous contexts sharing one random key.
 */
package feature.flags.context;

import com.launchdarkly.sdk.ContextBuilder;
import com.launchdarkly.sdk.ContextKind;
import com.launchdarkly.sdk.LDContext;
import com.launchdarkly.sdk.LDValue;
import com.launchdarkly.sdk.json.JsonSerialization;
import com.launchdarkly.sdk.json.SerializationException;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Context {
    /**
     * Interface fields are implicitly static and final, so the logger and the constants are shared
     * by every implementation.
     */
    Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    String HEADER_KEY = "feature-flag-context";
    String TENANT_ID = "tenantId";
    String EMAIL = "email";
    String ANONYMOUS = "anonymous";
    String COUNTRY = "country";
    String PREVIEW_FEATURES = "previewFeatures";
    /**
     * Random per class load, so SYSTEM and NEUTRAL share one key within a process but get a new
     * key on each start.
     */
    String KEY = UUID.randomUUID().toString();
    /**
     * KEY is declared above these two fields so it is already set when the helper methods read it.
     */
    Context SYSTEM = new AbstractContext(testRunnerContext());
    Context NEUTRAL = new AbstractContext(neutralContext());

    LDContext context();

    String getTenantId();

    /**
     * The tenant comes from the caller rather than the token, and the context is never anonymous.
     */
    static Context workloadContext(
            String token,
            String tenantId,
            List<String> releaseIds,
            Map<String, Object> ldAttributes,
            Map<String, Object> ldSecureAttributes) {

        try {
            var tokenJson = new TokenToJsonObject().apply(token);

            var contextBuilder = buildCommonContext(
                    userKind(),
                    "wid",
                    tokenJson,
                    releaseIds,
                    ldAttributes,
                    ldSecureAttributes
            )
                    .set(TENANT_ID, tenantId)
                    .anonymous(false);

            return new AbstractContext(contextBuilder.build());
        } catch (Exception e) {
            var message = "Could not create context from workload identity token";
            LOG.debug(message, e);
            LOG.warn(message);
            return NEUTRAL;
        }
    }

    static Context iamContext(
            String token,
            String country,
            List<String> releaseIds,
            Map<String, Object> ldAttributes,
            Map<String, Object> ldSecureAttributes) {
        try {
            var tokenJson = new TokenToJsonObject().apply(token);
            var tenantKey = "https://extendaretail.com/tenant";
            // Reads the tenant from a namespaced claim; a missing claim makes getString throw,
            // which leads to NEUTRAL.
            var tenantId = Objects.requireNonNull(tokenJson.getString(tenantKey), "TenantId must be present");
            // optString yields an empty string when email is absent, and the blank filter below
            // drops it.
            var email = tokenJson.optString("email");
            var anonymous = tokenJson.optBoolean("anonymous", false);

            var contextBuilder = buildCommonContext(
                    userKind(),
                    "iam",
                    tokenJson,
                    releaseIds,
                    ldAttributes,
                    ldSecureAttributes
            )
                    .set(TENANT_ID, tenantId)
                    .anonymous(anonymous);

            // Email is set only when non-blank and is marked as a private attribute of the
            // context.
            Optional.ofNullable(email)
                    .filter(Predicate.not(String::isBlank))
                    .ifPresent(e -> contextBuilder.set(EMAIL, e)
                                                  .privateAttributes(EMAIL));
            Optional.ofNullable(country).ifPresent(c -> contextBuilder.set(COUNTRY, c));

            return new AbstractContext(contextBuilder.build());
        } catch (Exception e) {
            var message = "Could not create context from IAM token";
            LOG.debug(message, e);
            LOG.warn(message);
            return NEUTRAL;
        }
    }

    static Context ocmsContext(
            String token,
            List<String> releaseIds,
            Map<String, Object> ldAttributes,
            Map<String, Object> ldSecureAttributes) {
        try {
            var tokenJson = new TokenToJsonObject().apply(token);
            // The client id is Base64 text whose decoded lines supply the tenant, the country and
            // other key: value attributes.
            var clientId = Objects.requireNonNull(tokenJson.getString("client_id"), "Key ('client_id') must be present");
            var decodedClientId = new Base64Decode().apply(clientId);
            var tenantId = new TenantIdDecoder().apply(decodedClientId);
            var anonymous = tokenJson.optBoolean("anonymous", false);
            var optionalCountry = new CountryDecoder().apply(decodedClientId);
            var contextBuilder = buildCommonContext(userKind(), "ocms", tokenJson, releaseIds, ldAttributes, ldSecureAttributes)
                    .set(TENANT_ID, tenantId)
                    .anonymous(anonymous);

            // Each remaining decoded line becomes an attribute through processAndAddToBuilder;
            // lines starting with sfw or tid are skipped.
            decodedClientId.lines()
                           .filter(Predicate.not(s -> s.startsWith("sfw")))
                           .filter(Predicate.not(s -> s.startsWith("tid")))
                           .forEach(line -> processAndAddToBuilder(line, contextBuilder));

            // This is set after the line loop, so COUNTRY taken from iso_cc wins over a decoded
            // line with the same key.
            optionalCountry.ifPresent(c -> contextBuilder.set(COUNTRY, c));

            return new AbstractContext(contextBuilder.build());
        } catch (Exception e) {
            var message = "Could not create context from OCMS token";
            LOG.debug(message, e);
            LOG.warn(message);
            return NEUTRAL;
        }
    }

    /**
     * Encodes the context's JSON as URL-safe Base64, the form deserialize expects; on failure the
     * neutral context is serialized instead.
     */
    static String serialize(Context context) {
        try {
            return base64Encode(JsonSerialization.serialize(context.context()));
        } catch (Exception e) {
            var message = "Cannot serialize context -- serializing neutral context.";
            LOG.debug(message, e);
            LOG.warn(message);
            return serialize(NEUTRAL);
        }
    }

    /**
     * Only Base64 and JSON errors are caught and give NEUTRAL; other exceptions reach the caller.
     */
    static Context deserialize(String data) {
        try {
            return new AbstractContext(JsonSerialization.deserialize(new Base64Decode().apply(data), LDContext.class));
        } catch (SerializationException | IllegalArgumentException se) {
            LOG.debug("Unable to deserialize feature flag context -- falling back to neutral feature-flag context", se);
            return NEUTRAL;
        }
    }

    private static ContextKind userKind() {
        return ContextKind.of("user");
    }

    /**
     * Splits a decoded line at colons: the first part is the key, and the second, with quotes
     * removed and trimmed, is the value. For example, name: "abc" sets name to abc. A line without
     * a colon throws, and the OCMS builder turns that into NEUTRAL.
     */
    private static void processAndAddToBuilder(String line, ContextBuilder contextBuilder) {
        var split = line.split(":");
        var key = split[0].trim();
        var rawValue = split[1];
        var processedValue = rawValue.replace("\"", "")
                                     .trim();

        contextBuilder.set(key, convert(processedValue));
    }

    private static ContextBuilder buildCommonContext(
            ContextKind kind,
            String kindString,
            JSONObject tokenJson,
            List<String> releaseIds,
            Map<String, Object> ldAttributes,
            Map<String, Object> ldSecureAttributes) {

        try {
            // The collections are copied into mutable ones because callers may pass immutable ones
            // such as List.of(), and both are added to below.
            releaseIds = new ArrayList<>(Objects.requireNonNullElse(releaseIds, List.of()));
            ldAttributes = new HashMap<>(Objects.requireNonNullElse(ldAttributes, Map.of()));
            ldSecureAttributes = Objects.requireNonNullElse(ldSecureAttributes, Map.of());

            // Workload and IAM keys are the SHA-256 of the token subject; OCMS keys are the raw
            // client_id. Any other kind string throws and falls through to the catch.
            var key = switch (kindString.toLowerCase()) {
                case "wid", "iam" -> sha256(new SubjectFactory().apply(tokenJson));
                case "ocms" -> new ClientIdFactory().apply(tokenJson);
                default -> throw new IllegalStateException("Unexpected value: " + kind);
            };

            var contextBuilder = LDContext.builder(kind, key);

            // set user type
            contextBuilder.set("userType", convert(kindString.toLowerCase()));
            // set preview features

            var previewFeatures = tokenJson.optJSONArray(PREVIEW_FEATURES, new JSONArray());

            // Token preview features are appended after the release ids passed in.
            for (var previewFeature : previewFeatures) {
                releaseIds.add(String.valueOf(previewFeature));
            }

            // Only ids starting with release. reach the previewFeatures attribute. For example,
            // release ids [release.b] and token features [release.a, beta] give [release.b,
            // release.a].
            ldAttributes.putIfAbsent(PREVIEW_FEATURES, new ArrayList<>());
            var rids = (List<String>) ldAttributes.get(PREVIEW_FEATURES);
            for (var releaseId : releaseIds) {
                if (releaseId.startsWith("release.")) {
                    rids.add(releaseId);
                }
            }

            // set other attributes
            for (var entry : ldAttributes.entrySet()) {
                contextBuilder.set(entry.getKey(), convert(entry.getValue()));
            }
            // Secure attributes are set like the others but are also marked private.
            for (var entry : ldSecureAttributes.entrySet()) {
                contextBuilder.set(entry.getKey(), convert(entry.getValue()));
                contextBuilder.privateAttributes(entry.getKey());
            }
            return contextBuilder;
        } catch (Exception e) {
            var message = "Could not create context from token";
            LOG.debug(message, e);
            LOG.warn(message);
            // On failure the caller still gets a builder, seeded from the test-runner context, so
            // its own settings still apply.
            return LDContext.builderFromContext(testRunnerContext());
        }
    }


    /**
     * Anonymous context with a fixed tenant id; it backs SYSTEM and the fallback builder above.
     */
    private static LDContext testRunnerContext() {
        return LDContext.builder(userKind(), Context.KEY)
                        .anonymous(true)
                        .set(TENANT_ID, "CIR7nQwtS0rA6t0S6ejd")
                        .build();
    }

    /**
     * Anonymous context whose tenant id is Neutral, returned wherever a context cannot be built.
     */
    private static LDContext neutralContext() {
        return LDContext.builder(userKind(), Context.KEY)
                        .anonymous(true)
                        .set(TENANT_ID, "Neutral")
                        .build();
    }

    private static String base64Encode(String data) {
        return Base64.getUrlEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    private static LDValue convert(Object args) {
        return LDConverter.convert(args);
    }

    private static String sha256(String toEncode) throws NoSuchAlgorithmException {
        return Sha256.encode(toEncode);
    }
}
