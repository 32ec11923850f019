/*
 * Supplies the context, of a chosen Context subtype, for the current session.
 */
package feature.flags.context;

public interface FeatureFlagContextFactory<U extends Context> {
    U buildFromCurrentSession();
}
