/*
 * Finds the country code in decoded client-id text: the text after the last "iso_cc: " up to the
 * next newline, trimmed.
 */
package feature.flags.context;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CountryDecoder implements Function<String, Optional<String>> {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public Optional<String> apply(String token) {
        try {
            String cc = "iso_cc: ";
            int index = token.lastIndexOf(cc);
            if (index < 0) {
                return Optional.empty();
            }
            int start = index + cc.length();
            // For example, a line iso_cc: SE followed by a newline gives SE. With no newline after
            // it, end is -1, substring throws, and the catch returns empty.
            int end = token.indexOf("\n", start);
            return Optional.of(token.substring(start, end).trim());
        } catch(Exception e) {
            LOG.debug("Unable to parse country from token", e);
            return Optional.empty();
        }
    }
}
