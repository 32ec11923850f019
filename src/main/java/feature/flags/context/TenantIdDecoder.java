/*
 * Extracts a tenant id from token text by finding the last "tid: " marker and returning the
 * trimmed text up to the next newline, so "tid: t1 \n" yields "t1". Any failure is logged at debug
 * and rethrown as one generic IllegalArgumentException, including the explicit no-marker case, a
 * missing newline after the marker, or a null token.
 */
package feature.flags.context;

import java.lang.invoke.MethodHandles;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TenantIdDecoder implements UnaryOperator<String> {

    private static final Logger LOG = LoggerFactory.getLogger( MethodHandles.lookup().lookupClass() );

    @Override
    public String apply(String token) {

        try {
            String tid = "tid: ";
            int index = token.lastIndexOf(tid);
            if (index < 0) {
                throw new IllegalArgumentException("No tenant in token");
            }
            int start = index + tid.length();
            int end = token.indexOf("\n", start);
            return token.substring(start, end).trim();
        } catch (Exception e) {
            LOG.debug("Unable to parse tenant from token: {}", e.getMessage());
            throw new IllegalArgumentException("Unable to parse tenant from token");
        }

    }
}
