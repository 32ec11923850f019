/*
 * Wraps a LaunchDarkly context, exposes its tenantId attribute, and takes equality, hash and text
 * from the wrapped context.
 */
package feature.flags.context;

import com.launchdarkly.sdk.LDContext;
import com.launchdarkly.sdk.LDValue;

import java.util.Objects;

class AbstractContext implements Context {
    private final LDContext launchDarklyContext;

    public AbstractContext(LDContext launchDarklyContext) {
        this.launchDarklyContext = launchDarklyContext;
    }

    @Override
    public LDContext context() {
        return launchDarklyContext;
    }

    @Override
    public String getTenantId() {
        // Reads the tenantId attribute; its string form is returned when getValue gives non-null,
        // and null otherwise.
        LDValue value = launchDarklyContext.getValue("tenantId");

        if (Objects.nonNull(value)) {

            return value.stringValue();
        }

        return null;
    }

    @Override
    public int hashCode() {
        return launchDarklyContext.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AbstractContext ctx) {
            return launchDarklyContext.equals(ctx.launchDarklyContext);
        }

        // Any other object, such as a bare LDContext, is compared directly with the wrapped
        // context.
        return launchDarklyContext.equals(obj);
    }

    @Override
    public String toString() {
        return launchDarklyContext.toString();
    }
}
