package feature.flags.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import feature.flags.FeatureFlag;

import java.util.Objects;

/**
 * Simple filter that controls an app's logging level with a feature flag.
 */
public class LogbackFeatureFlagFilter extends Filter<ILoggingEvent> {

  private final FeatureFlag<String> flagOfInterest;
  private final String packageName;

  /**
   * Instantiate a {@link LogbackFeatureFlagFilter} that includes all loggers of the `com.example`
   * package and its subpackages.
   *
   * @param flagOfInterest The feature flag that controls the logging level.
   */
  public LogbackFeatureFlagFilter(FeatureFlag<String> flagOfInterest) {
    this(flagOfInterest, "com.example");
  }

  /**
   * Instantiate a {@link LogbackFeatureFlagFilter} using a provided setup.
   * @param flagOfInterest The feature flag that controls an app's log level.
   * @param packageName The package name to include in the log level control.
   */
  public LogbackFeatureFlagFilter(FeatureFlag<String> flagOfInterest, String packageName) {
    this.flagOfInterest = Objects.requireNonNull(flagOfInterest);
    this.packageName = Objects.requireNonNull(packageName);
  }

  @Override
  public FilterReply decide(ILoggingEvent event) {
    if (isApplicationLogger(event)) {
      // If the logger is from the app, we also include the log level as per the feature flag.
      Level eventLevel = event.getLevel();
      // The flag is read on every event, so a changed value applies to the very next log call.
      String currentValue = flagOfInterest.getCurrentValue();
      // A null or unrecognised flag value makes Level.toLevel fall back to DEBUG, so a bad flag
      // never silences the app.
      Level featureFlagLevel = Level.toLevel(currentValue);

      return eventLevel.isGreaterOrEqual(featureFlagLevel) ? FilterReply.ACCEPT : FilterReply.DENY;

    } else {
      // NEUTRAL leaves the decision to later filters and the appender's own rules.
      return FilterReply.NEUTRAL;
    }
  }

  private boolean isApplicationLogger(ILoggingEvent event) {
    // The package itself and its subpackages: "com.example.Foo" counts for "com.example",
    // "com.examples.Foo" does not.
    String loggerName = event.getLoggerName();
    return loggerName.equals(packageName) || loggerName.startsWith(packageName + ".");
  }
}
