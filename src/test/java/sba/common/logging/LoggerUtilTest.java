/*
 * Checks that LoggerUtil names loggers under the "<sbatest>" root, that the root's FINE level lets
 * fine messages through and drops finer ones, and that the line written to target/sbatest_0.log
 * has the expected comma-separated layout.
 */
package sba.common.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class LoggerUtilTest {
  @Test
  public void logsToTheConfiguredFileAtTheConfiguredLevel() throws Exception {
    Logger logger = LoggerUtil.getLogger(LoggerUtilTest.class);
    assertEquals("<sbatest>.sba.common.logging.LoggerUtilTest", logger.getName());
    // The nanoTime suffix makes the marker unique to this run, so lines left in the file by
    // earlier runs are not matched.
    String marker = "marker " + System.nanoTime();
    logger.fine(marker);
    logger.finer("not logged " + marker);
    Logger top = Logger.getLogger("<sbatest>");
    assertEquals(Level.FINE, top.getLevel());
    // Handlers may buffer, so they are flushed before the file is read.
    for (Handler handler : top.getHandlers())
      handler.flush();

    List lines = Files.readAllLines(new File("target/sbatest_0.log").toPath());
    String found = null;
    for (Object line : lines)
      if (((String) line).contains(marker))
        found = found == null ? (String) line : "twice";
    assertNotNull(found);
    // date with millis, level, thread id, logger name, message
    assertTrue(found, found.matches(
        "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},FINE,\\d+,<sbatest>\\.sba\\.common\\.logging\\.LoggerUtilTest,marker \\d+"));
  }
}
