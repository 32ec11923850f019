/*
 * Builds flag contexts in two ways: per session from a supplied Context, and statically from a
 * token according to its type. An empty token type, a null supplier result or a supplier exception
 * all yield Context.NEUTRAL. The token path passes immutable empty lists and maps, which Context
 * copies before adding to them.
 */
package feature.flags.context;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ContextFactory implements FeatureFlagContextFactory<Context> {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final static Map<String, Object> EMPTY_MAP = Map.of();
    private final static List<String> EMPTY_LIST = List.of();
    private final Supplier<Context> contextSupplier;

    public static Context buildContext(String tenantId, Token token){
        return contextFromToken(tenantId, token);
    }

    public ContextFactory(Supplier<Context> contextSupplier) {
        this.contextSupplier = contextSupplier;
    }

    /**
     * A null from the supplier and any exception it throws both give NEUTRAL, so callers always
     * receive a context.
     */
    @Override
    public Context buildFromCurrentSession() {
        try {
            return Optional.ofNullable(contextSupplier.get())
                           .orElse(Context.NEUTRAL);
        } catch (Exception e) {
            LOG.debug("Context supplier error, using neutral context", e);
            return Context.NEUTRAL;
        }
    }

    private static Context contextFromToken(String tenantId, Token token) {
        var optionalTokenType = token.type();

        if (optionalTokenType.isEmpty()) {
            return Context.NEUTRAL;
        }

        // The switch has one case per token type and no default; only WID uses the tenant id
        // passed in.
        return switch (optionalTokenType.get()) {
            case WID -> widContext(tenantId, token.bearer());
            case OCMS -> ocmsContext(token.bearer());
            case IAM -> iamContext(token.bearer());
        };
    }

    private static Context widContext(String tenantId, String bearer) {
        LOG.debug("Creating FeatureFlag context from Workload identity");
        return Context.workloadContext(bearer, tenantId, EMPTY_LIST, EMPTY_MAP, EMPTY_MAP);
    }

    private static Context ocmsContext(String bearer) {
        LOG.debug("Creating FeatureFlag context from OCMS");
        return Context.ocmsContext(bearer, EMPTY_LIST, EMPTY_MAP, EMPTY_MAP);
    }

    private static Context iamContext(String bearer) {
        LOG.debug("Creating FeatureFlag context from IAM");
        // IAM contexts built here carry no country, since null is passed for it.
        return Context.iamContext(bearer, null, EMPTY_LIST, EMPTY_MAP, EMPTY_MAP);
    }
}
