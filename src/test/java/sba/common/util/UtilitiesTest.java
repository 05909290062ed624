/*
 * Unit tests for util helpers: LRU maps, a synchronized loading cache, placeholder replacement,
 * reflection and cloning helpers, strong references, number size checks, error lists and system
 * flags.
 */
package sba.common.util;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import sba.common.service.sample.EchoService;

public class UtilitiesTest {
  @Test
  public void lruMapDropsTheLeastRecentlyUsed() {
    // With capacity 2: a and b are put, then a is read, so putting c evicts b. The keys come out a
    // then c.
    LruMap map = new LruMap(2);
    map.put("a", "1");
    map.put("b", "2");
    map.get("a");
    map.put("c", "3");
    assertEquals(Arrays.asList(new Object[] {"a", "c"}), new java.util.ArrayList(map.keySet()));
  }

  @Test
  public void syncExecLruMapLoadsOncePerKeyAndEvicts() throws InvocationTargetException {
    // Trace: x loads once (1). y (2) and z (3) evict x, so reading x loads it again (4) and that
    // evicts y. y then loads again, for five loads in all.
    SyncExecLruMap map = new SyncExecLruMap(1, 2);
    final int[] loads = {0};
    final Object[] seen = new Object[1];
    SyncExecLruMap.ValueExecutor executor = new SyncExecLruMap.ValueExecutor() {
      public Object loadValue(Object key) {
        loads[0]++;
        return "v" + key;
      }

      public void execute(SyncExecLruMap.ValueRef valueRef) {
        seen[0] = valueRef.get();
      }
    };
    map.execute(1, executor, "x");
    map.execute(0, executor, "x");
    assertEquals("vx", seen[0]);
    assertEquals(1, loads[0]);
    // put returns the value it replaces.
    assertEquals("vx", map.put(0, "x", "new"));
    map.execute(0, executor, "x");
    assertEquals("new", seen[0]);
    map.execute(0, executor, "y");
    map.execute(0, executor, "z");
    map.execute(0, executor, "x");
    assertEquals("vx", seen[0]);
    assertEquals(4, loads[0]);
    map.clear(1);
    map.execute(0, executor, "y");
    assertEquals(5, loads[0]);
  }

  @Test(timeout = 10000)
  public void syncExecLruMapRemovesAKeyWhileAGlobalRunWaitsForIt() throws Exception {
    final SyncExecLruMap map = new SyncExecLruMap(0, 2);
    final Thread clearer = new Thread() {
      public void run() {
        map.clear(0);
      }
    };
    map.execute(0, new SyncExecLruMap.ValueExecutor() {
      public Object loadValue(Object key) {
        return "v";
      }

      public void execute(SyncExecLruMap.ValueRef valueRef) {
        clearer.start();
        while (clearer.getState() != Thread.State.BLOCKED)
          Thread.yield();
        valueRef.set(null);
      }
    }, "x");
    clearer.join();
  }

  @Test
  public void replacerFillsEscapesAndDropsUnknownNames() throws Exception {
    Map keywords = new HashMap();
    keywords.put("name", "Ana");
    StringWriter out = new StringWriter();
    // A known name is filled in, a backslash keeps the placeholder as literal text, an unknown
    // name gives nothing, and a name with a space or a lone percent sign is left as it is.
    Replacer.writeString("Hi %{name}%! \\%{name}% [%{missing}%] %{a b}% 100%", keywords, out);
    assertEquals("Hi Ana! %{name}% [] %{a b}% 100%", out.toString());
    assertEquals("x Ana", Replacer.replace(new java.io.StringReader("x %{name}%"), keywords).toString());
  }

  @Test
  public void factoriesAndReflection() throws Exception {
    Method[] methods = EchoService.class.getMethods();
    // Sorting gives name order, including the inherited close, which is the index order the echo
    // bean passes to _invoke.
    ClassUtil.sortCannonically(methods);
    String[] names = new String[methods.length];
    for (int i = 0; i < methods.length; i++)
      names[i] = methods[i].getName();
    assertEquals(Arrays.asList(new String[] {"callerName", "close", "echo", "fail", "names"}), Arrays.asList(names));
    // NullArgument carries a type for a null value: the type list gets String and the value list
    // gets null.
    assertEquals(String.class, ClassUtil.getParameterTypes(new Object[] {NullArgument.getInstance(String.class)})[0]);
    assertNull(ClassUtil.getParameterValues(new Object[] {NullArgument.getInstance(String.class)})[0]);
    assertSame(UtilitiesTest.class, ClassUtil.forName("sba.common.util.UtilitiesTest", this));

    Clonator clonator = new Clonator();
    java.util.ArrayList list = new java.util.ArrayList(Arrays.asList(new Object[] {"q"}));
    // The copy is equal to the list but a different instance; an Object without clone support
    // throws CloneNotSupportedException.
    Object copy = clonator.clone(list);
    assertEquals(list, copy);
    assertNotSame(list, copy);
    try {
      clonator.clone(new Object());
      fail();
    } catch (CloneNotSupportedException expected) {
    }

    Object held = new Object();
    WeakReference ref = new WeakReference(held);
    // While held in StrongReferences the object survives a gc. After it is removed, gc is
    // requested up to 20 times, since a single call is only a request.
    StrongReferences.add(held);
    held = null;
    System.gc();
    assertNotNull(ref.get());
    StrongReferences.remove(ref.get());
    for (int i = 0; i < 20 && ref.get() != null; i++)
      System.gc();
    assertNull(ref.get());
  }

  @Test
  public void smallHelpers() {
    // With limits of two digits on each side of the point, -12.340 fits, while 123.4 has too many
    // integer digits and 1.234 too many decimals.
    assertTrue(NumberUtil.checkSize(new BigDecimal("-12.340"), 2, 2));
    assertFalse(NumberUtil.checkSize(new BigDecimal("123.4"), 2, 2));
    assertFalse(NumberUtil.checkSize(new BigDecimal("1.234"), 2, 2));
    // An empty list gives null rather than an empty array.
    assertNull(new AppErrorList(new java.util.ArrayList()).getAppErrorListItems());
    AppErrorListItem item = new AppErrorListItem(3, null);
    assertSame(item, new AppErrorList(Arrays.asList(new Object[] {item})).getAppErrorListItems()[0]);
    // The test JVM runs as neither server side nor single JVM.
    assertFalse(SystemFlags.isServerSide());
    assertFalse(SystemFlags.isSingleJvm());
  }
}
