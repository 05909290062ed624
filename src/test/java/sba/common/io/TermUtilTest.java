/*
 * Checks TermUtil.read against scripted input: a required prompt is repeated on a blank line,
 * answers are trimmed, an optional prompt takes a blank line as null, and a read at the end of
 * input throws InterruptedException.
 */
package sba.common.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TermUtilTest {
  @Test
  public void promptsAgainUntilARequiredAnswerAndStopsAtTheEnd() throws Exception {
    // TermUtil takes System.in and System.out when it loads: this class runs in a JVM of its own.
    PrintStream out = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    // Input lines: blank, a padded name, blank; the third read finds no input left.
    System.setIn(new ByteArrayInputStream("\n  ana  \n\n".getBytes()));
    System.setOut(new PrintStream(shown, true));
    try {
      assertEquals("ana", TermUtil.read("Usuario: ", true));
      assertNull(TermUtil.read("Opcional: "));
      try {
        TermUtil.read("Usuario: ", true);
        fail();
      } catch (InterruptedException expected) {
      }
    } finally {
      System.setOut(out);
    }
    // The blank first line makes the required prompt show twice, and the last read shows it once
    // more before hitting the end of input.
    assertEquals("Usuario: Usuario: Opcional: Usuario: " + System.lineSeparator() + System.lineSeparator(), shown.toString());
  }
}
