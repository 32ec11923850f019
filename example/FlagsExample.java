/*
 * Two typed flags share one lazily built client: a string with default "Hi", and a boolean release
 * flag that defaults to false. The LaunchDarkly client behind it is built only when the first flag
 * value is read. It is closed once both values are printed.
 */
import feature.flags.AbstractFeatureFlag;
import feature.flags.FeatureFlagClient;
import feature.flags.LazyFeatureFlagClient;
import feature.flags.ReleaseFeatureFlag;
import feature.flags.context.ContextFactory;
import feature.flags.context.Token;
import feature.flags.launchdarkly.LaunchDarklyFeatureFlagClient;

import java.nio.file.Path;

/**
 * Prints two flags of example/flags.json for the bearer token given as the first argument.
 */
public class FlagsExample {

    static class Greeting extends AbstractFeatureFlag<String> {
        Greeting(FeatureFlagClient client) {
            super(client);
        }

        @Override
        public String getKey() {
            return "greeting";
        }

        @Override
        public String getDefaultValue() {
            return "Hi";
        }
    }

    static class CheckoutRelease extends AbstractFeatureFlag<Boolean> implements ReleaseFeatureFlag {
        CheckoutRelease(FeatureFlagClient client) {
            super(client);
        }

        @Override
        public String getKey() {
            return "release.checkout";
        }

        @Override
        public Boolean getDefaultValue() {
            return false;
        }
    }

    public static void main(String[] args) {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before any client
        // exists.
        var token = Token.of(args[0]);
        // The supplier rebuilds the context from the same token on every evaluation. The tenant
        // argument is null; IAM and OCMS tokens take their tenant from their own claims instead.
        var contextFactory = new ContextFactory(() -> ContextFactory.buildContext(null, token));
        var client = new LazyFeatureFlagClient(
                () -> new LaunchDarklyFeatureFlagClient(contextFactory, Path.of("example/flags.json")));

        System.out.println("greeting: " + new Greeting(client).getCurrentValue());
        System.out.println("checkout released: " + new CheckoutRelease(client).isReleased());
        // Both reads above have already built the delegate, so this close shuts the SDK client
        // down.
        client.close();
    }
}
