/*
 * Checks LogbackFeatureFlagFilter, which reads a level name from a string flag and applies it to
 * events from loggers in one package. Each test builds a fresh file-backed client and closes it
 * afterwards. decide builds a bare event that holds only a logger name and a level.
 */
package feature.flags.logging;

import static feature.flags.context.TestTokens.factory;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.spi.FilterReply;

import feature.flags.TestFlag;
import feature.flags.launchdarkly.LaunchDarklyFeatureFlagClient;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LogbackFeatureFlagFilterTest {
  private LaunchDarklyFeatureFlagClient client;

  @BeforeEach
  void createClient() throws Exception {
    client = new LaunchDarklyFeatureFlagClient(factory("tenant-a"),
        Path.of(getClass().getResource("/flags.json").toURI()));
  }

  @AfterEach
  void closeClient() {
    client.close();
  }

  private static FilterReply decide(LogbackFeatureFlagFilter filter, String loggerName, Level level) {
    var event = new LoggingEvent();
    event.setLoggerName(loggerName);
    event.setLevel(level);
    return filter.decide(event);
  }

  @Test
  void packageLoggersAreFilteredByTheFlagsLevelAndOthersLeftNeutral() {
    var filter = new LogbackFeatureFlagFilter(new TestFlag<>(client, "log-level", "DEBUG"), "com.acme");

    // com.acme itself and loggers below it match. Events at the flag's level or above are
    // accepted; INFO falls below it and is denied.
    assertEquals(FilterReply.ACCEPT, decide(filter, "com.acme", Level.WARN));
    assertEquals(FilterReply.ACCEPT, decide(filter, "com.acme.sub.C", Level.ERROR));
    assertEquals(FilterReply.DENY, decide(filter, "com.acme.C", Level.INFO));
    // com.acmex shares the text prefix but is not under com.acme, so the filter stays neutral.
    assertEquals(FilterReply.NEUTRAL, decide(filter, "com.acmex.C", Level.INFO));
  }

  @Test
  void flagValueThatIsNoLevelCountsAsDebug() {
    // This flag's value is not a level name. It counts as DEBUG rather than as the WARN default,
    // so DEBUG passes and TRACE is denied.
    var filter = new LogbackFeatureFlagFilter(new TestFlag<>(client, "bad-level", "WARN"), "com.acme");

    assertEquals(FilterReply.ACCEPT, decide(filter, "com.acme.C", Level.DEBUG));
    assertEquals(FilterReply.DENY, decide(filter, "com.acme.C", Level.TRACE));
  }
}
