package feature.flags.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import feature.flags.FeatureFlag;
import feature.flags.FeatureFlagClient;
import feature.flags.context.Context;

import org.slf4j.Marker;

/**
 * Turbo log filter based on Logback that sets an application-wide, feature flag-based log level.
 */
public final class TurboLogbackFeatureFlagFilter extends TurboFilter {

  /**
   * This is volatile because the flag listener writes it while logging threads read it. It stays
   * DEBUG until the first evaluation arrives.
   */
  private volatile Level featureFlagLogLevel = Level.DEBUG;

  private final String packageName;
  private final int packageNameLength;

  private final FeatureFlagClient client;
  private final FeatureFlag<String> levelFeatureFlag;

  /**
   * Instantiate a new {@link TurboLogbackFeatureFlagFilter}.
   *
   * @param client           The client to use for evaluating feature flags.
   * @param levelFeatureFlag The feature flag to use for retrieving the log level.
   * @param packageName      The package name to use for matching and controlling log levels.
   */
  public TurboLogbackFeatureFlagFilter(FeatureFlagClient client,
      FeatureFlag<String> levelFeatureFlag, String packageName) {
    this.packageName = packageName;
    this.packageNameLength = packageName.length();
    this.client = client;
    this.levelFeatureFlag = levelFeatureFlag;
  }

  @Override
  public void start() {
    // The listener is registered before super.start(), so decide() only filters once level updates
    // are wired up.
    client.registerChangeListenerWithEarlyEvaluation(() -> Context.SYSTEM, levelFeatureFlag,
        this::changeLogLevel);
    super.start();
  }

  void changeLogLevel(String oldValue, String newValue) {
    // addInfo needs a context, which is absent until one is set.
    if (getContext() != null) {
      addInfo("Changing log level for package '%s' from '%s' to '%s'".formatted(
          packageName, oldValue, newValue));
    }
    // Unknown or null values become DEBUG.
    featureFlagLogLevel = Level.toLevel(newValue);
  }

  @Override
  public FilterReply decide(Marker marker, Logger logger, Level level, String
      format, Object[] params, Throwable t) {
    if (isStarted() && isPackageMatch(logger)) {
      // Turbo filters run before the logger's level check, so ACCEPT lets an event through even
      // below the logger's configured level.
      return level.isGreaterOrEqual(featureFlagLogLevel) ? FilterReply.ACCEPT : FilterReply.DENY;
    } else {
      return FilterReply.NEUTRAL;
    }
  }

  /**
   * This matches only on a package boundary: "com.example" matches itself and "com.example.a", but
   * not "com.examples".
   */
  private boolean isPackageMatch(Logger logger) {
    String loggerName = logger.getName();
    // If the logger name is shorter than the package name, it can't match.
    if (loggerName.length() < packageNameLength) {
      return false;
    }

    // Check that the first part of the logger name matches the package name.
    if (!loggerName.regionMatches(0, packageName, 0, packageNameLength)) {
      return false;
    }

    // If the logger name is exactly equal to the package name, it matches.
    // If the next character is a dot, it also matches.
    return loggerName.length() == packageNameLength
           || loggerName.charAt(packageNameLength) == '.';
  }

  @Override
  public String toString() {
    String name = getName();
    if (name == null) {
      name = getClass().getName();
    }

    return name;
  }
}
