/*
 * Wraps a raw bearer JWT, normalising it when the record is built and classifying it only when
 * asked. The compact constructor strips Bearer text and whitespace. type() decodes the payload
 * through TokenToJsonObject and maps the iss and aud claims to a Type, returning empty when
 * nothing matches or decoding fails.
 */
package feature.flags.context;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class responsible for holding a security JWT and extracting common attributes from the token
 */
public record Token(String bearer) implements Serializable {

    public static final String AUTHORIZATION_HEADER = "Authorization";

    public static final String BEARER_KEY = "Bearer ";

    public enum Type {
        IAM,
        OCMS,
        WID
    }

    private static final Logger LOG = LoggerFactory.getLogger( MethodHandles.lookup().lookupClass() );

    private static final List<String> hiidentityProjects = List.of(
            "hiidentity-staff",
            "hiidentity-staff-staging",
            "hiidentity-shoppers",
            "hiidentity-shoppers-staging");

    private static final String DEFAULT_ISSUER = "https://accounts.google.com";

    /**
     * True only when the issuer is the secure-token issuer prefix followed by one of the listed
     * projects.
     */
    private static final Predicate<String> hiidentityIssuers = issuer -> hiidentityProjects
            .stream()
            .map(project -> "https://securetoken.google.com/" + project)
            .toList()
            .contains(issuer);

    private static final TokenToJsonObject tokenToJsonObject = new TokenToJsonObject();

    public Token {
        // A null bearer becomes empty, and every Bearer or bearer substring is removed wherever it
        // occurs, not only at the start; "Bearer abc.def" becomes "abc.def" after the trim.
        bearer = Objects.requireNonNullElse(bearer, "")
                .replaceAll("[Bb]earer", "");

        bearer = bearer.trim();

        // A value that looks already decoded is only logged and is kept unchanged.
        if (bearer.startsWith("{")) {
            // This bearer is already decoded since it starts with curly braces
            LOG.error("Bearer token is already decoded. Supply raw token instead.");
        }
    }

    public static Token of(String bearer) {
        return new Token(bearer);
    }

    public Optional<Type> type() {
        try {
            JSONObject json = tokenToJsonObject.apply(bearer);

            String iss = json.optString("iss", "");

            if (DEFAULT_ISSUER.equals(iss)) {
                return Optional.of(Type.WID);
            } else if ("https://auth.ocms.example/".equals(iss)) {
                return Optional.of(Type.OCMS);
            }

            // Check for the IAM format with configured issuer(s)
            String aud = json.optString("aud", "");

            // Issuer and audience are checked separately against the project list, so an issuer
            // naming one listed project with an audience naming another still yields IAM.
            if (hiidentityIssuers.test(iss) && hiidentityProjects.contains(aud)) {
                return Optional.of(Type.IAM);
            }

        } catch (Exception e) {
            // Any exception while turning the token into JSON ends as an empty result rather than
            // propagating.
            LOG.debug("An error occurred parsing token: {}", e.getMessage());
        }

        return Optional.empty();
    }
}
