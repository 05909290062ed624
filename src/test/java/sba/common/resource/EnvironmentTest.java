/*
 * Tests the Environment read from configuration: typed getters, defaults for a missing key, and
 * UndefinedPropertyException naming the key when no default is given. The second test feeds
 * malformed XML files straight to EnvironmentHandler and expects XmlException messages that carry
 * the file name and line with the bad value, or name the unsupported type.
 */
package sba.common.resource;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

import sba.common.xml.XmlException;
import sba.common.xml.XmlParser;

public class EnvironmentTest {
  @Test
  public void readsTypedValuesAndDefaults() {
    Environment env = Environment.getInstance();
    assertTrue(env instanceof UnmanagedEnvironment);
    assertEquals("sba", env.getString("connection.jdbc_default.username"));
    assertEquals(42, env.getInt("sample.count"));
    assertTrue(env.getBoolean("sample.enabled"));
    // get returns the value in its configured type, a Double here.
    assertEquals(Double.valueOf(0.5), env.get("sample.ratio"));
    // The defaults are returned because sample.missing has no value.
    assertEquals(7, env.getInt("sample.missing", 7));
    assertEquals("x", env.getString("sample.missing", "x"));
    try {
      env.getString("sample.missing");
      fail();
    } catch (UndefinedPropertyException exc) {
      assertEquals("sample.missing", exc.getKey());
    }
  }

  @Test
  public void badValueOrTypeIsAParseError() {
    try {
      XmlParser.parse(new EnvironmentHandler(new HashMap()), "bad-value-environment.xml", null);
      fail();
    } catch (XmlException exc) {
      // The message carries file name and line, 8 here, and the offending value.
      assertTrue(exc.getMessage(), exc.getMessage().contains("bad-value-environment.xml:8:"));
      assertTrue(exc.getMessage(), exc.getMessage().contains("valor=forty-two"));
    }
    try {
      XmlParser.parse(new EnvironmentHandler(new HashMap()), "bad-type-environment.xml", null);
      fail();
    } catch (XmlException exc) {
      assertTrue(exc.getMessage(), exc.getMessage().contains("Tipo no soportado: java.util.Date"));
    }
  }
}
