/*
 * Maps message classes to short type codes in one static map, used to look up a class's code and a
 * code's class. initCompatable resets the map to three built-in codes, and addTab adds or replaces
 * one entry. Both lookups scan every entry. The map is static, so all callers share it, with or
 * without the singleton.
 */
package com.android.lib.communicate.core.message;

import com.android.lib.communicate.core.message.transmit.common.ErrorMessage;
import com.android.lib.communicate.core.message.transmit.common.HeartbeatMessage;
import com.android.lib.communicate.core.message.transmit.common.OKMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Compatable {
  private static Lock sLock = new ReentrantLock();
  private static Compatable sCompatable;
  private static Map<Class<?>, Tab> map = new HashMap<Class<?>, Tab>();

  private Compatable() {
    if (sCompatable != null) throw new RuntimeException("cant't init compatable more time.");
  }

  /**
   * The lock makes concurrent first calls create only one instance, and the constructor throws if
   * a second would be made.
   */
  public static Compatable getCompatable() {
    sLock.lock();
    try {
      if (sCompatable == null) {
        sCompatable = new Compatable();
      }
    } finally {
      sLock.unlock();
    }
    return sCompatable;
  }

  /**
   * Registering a class that is already mapped replaces its code; two classes given the same code
   * are both kept.
   */
  public void addTab(short tag, Class<? extends ByteMessage> clazz) {
    Tab tab = new Tab(tag);
    map.put(clazz, tab);
  }

  public static void initCompatable() {
    // Clearing first drops any codes addTab added, so call this before registering further types.
    map.clear();
    Tab t1 = new Tab((short) 1);
    Tab t2 = new Tab((short) 2);
    Tab t3 = new Tab((short) 3);

    map.put(OKMessage.class, t1);
    map.put(ErrorMessage.class, t2);
    map.put(HeartbeatMessage.class, t3);
  }

  public static Tab getDataType(Class<?> clazz) {
    if (map != null && map.size() > 0) {
      Iterator<Entry<Class<?>, Tab>> iterator = map.entrySet().iterator();
      while (iterator.hasNext()) {
        Entry<Class<?>, Tab> next = iterator.next();
        // Matches by class identity, so a subclass of a registered class gets null.
        if (next.getKey() == clazz) return next.getValue();
      }
    }
    return null;
  }

  /**
   * If several classes share the code, whichever the HashMap iterates first is returned; an
   * unknown code returns null.
   */
  public static Class<?> getDataType(short type) {
    if (map != null && map.size() > 0) {
      Iterator<Entry<Class<?>, Tab>> iterator = map.entrySet().iterator();
      while (iterator.hasNext()) {
        Entry<Class<?>, Tab> next = iterator.next();
        Tab tac = next.getValue();
        if (tac.getType() == type) {
          return next.getKey();
        }
      }
    }
    return null;
  }

  public static class Tab {
    private short type;

    public Tab(short type) {
      super();
      this.type = type;
    }

    public short getType() {
      return type;
    }

    @Override
    public String toString() {
      return "Tab{" + "type=" + type + '}';
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof Tab) {
        Tab tac = (Tab) obj;
        if (this.type == tac.getType()) return true;
        else return false;
      } else return false;
    }
  }
}
