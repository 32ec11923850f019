/*
 * Checks that TurboLogbackFeatureFlagFilter decides nothing until it is started. Once started, it
 * filters loggers under com.acme by the level in a watched flags file and follows later changes to
 * that file.
 */
package feature.flags.logging;

import static feature.flags.TestFlag.writeStringFlag;
import static feature.flags.context.TestTokens.factory;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.spi.FilterReply;

import feature.flags.TestFlag;
import feature.flags.launchdarkly.LaunchDarklyFeatureFlagClient;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TurboLogbackFeatureFlagFilterTest {

  @Test
  void startedFilterTakesItsLevelFromTheFlagAtOnceAndAfterEveryChange(@TempDir Path dir) throws Exception {
    var file = dir.resolve("flags.json");
    writeStringFlag(file, "log-level", "WARN");
    var client = new LaunchDarklyFeatureFlagClient(factory("tenant-a"), file);
    var filter = new TurboLogbackFeatureFlagFilter(client, new TestFlag<>(client, "log-level", "DEBUG"), "com.acme");
    var loggers = new LoggerContext();
    var logger = loggers.getLogger("com.acme.C");

    // Before start, the filter answers neutral even for TRACE.
    assertEquals(FilterReply.NEUTRAL, filter.decide(null, logger, Level.TRACE, "m", null, null));
    filter.start();
    // Once started, the file's WARN applies at once: INFO is denied, WARN is accepted, and loggers
    // outside the package are left neutral.
    assertEquals(FilterReply.DENY, filter.decide(null, logger, Level.INFO, "m", null, null));
    assertEquals(FilterReply.ACCEPT, filter.decide(null, logger, Level.WARN, "m", null, null));
    assertEquals(FilterReply.NEUTRAL, filter.decide(null, loggers.getLogger("com.acmex.C"), Level.INFO, "m", null, null));

    writeStringFlag(file, "log-level", "ERROR");
    // The change arrives through the file watcher. The loop polls every 100 ms, for up to 20
    // seconds, until WARN is denied.
    for (int i = 0; i < 200 && filter.decide(null, logger, Level.WARN, "m", null, null) != FilterReply.DENY; i++) {
      Thread.sleep(100);
    }
    assertEquals(FilterReply.DENY, filter.decide(null, logger, Level.WARN, "m", null, null));
    // ERROR is now the threshold, so ERROR events still pass.
    assertEquals(FilterReply.ACCEPT, filter.decide(null, logger, Level.ERROR, "m", null, null));
    client.close();
  }
}
