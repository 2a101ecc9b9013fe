/*
 * Stores a style's properties as one map view over two backing maps: a private HashMap for
 * ordinary properties and a Customs holder for names starting with "--". Reads, writes and
 * removals are routed by shared(), so a custom name listed in local goes to the private map and
 * every other custom name goes to the holder. Several maps can point at one holder; the owned flag
 * tells whether this map may write to it in place, and writable() clones it on the first change
 * otherwise. equals, hashCode and entrySet combine both maps so the view behaves as one Map.
 */
package dev.calbevel.armaweave.css;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A style's property map. Ordinary properties live in a private HashMap;
 * {@code --} custom properties live in a {@link Customs} holder that can be
 * shared between maps and is copied only when one of them writes to it.
 * Custom names listed in {@link #local} are kept in the private map instead.
 */
public final class PropMap extends AbstractMap<String, String> {

  /**
   * Ordinary properties plus any custom names listed in local; put never routes other custom names
   * here.
   */
  final HashMap<String, String> own;
  /**
   * May be Customs.NONE or another map's holder; it is swapped for a private copy on the first
   * write while owned is false.
   */
  Customs customs;
  /**
   * Starts false from copyOf and the no-arg constructor, and becomes true once writable() has
   * cloned the holder.
   */
  boolean owned;
  /**
   * Null rather than empty, so shared() only needs a null check before the contains lookup.
   */
  final Set<String> local;

  /**
   * The custom-property holder, shared between maps until one of them writes.
   * Its hash is memoised until the next write.
   */
  static final class Customs {
    /** the shared empty holder, so a style with no customs costs nothing */
    static final Customs NONE = new Customs(new HashMap<>());

    /**
     * Changed only through writable() or the entry iterator's remove, and both clear hashed.
     */
    final HashMap<String, String> map;
    int flags;
    private int hash;
    private boolean hashed;

    Customs(HashMap<String, String> map) {
      this.map = map;
    }

    /**
     * The hash is computed on the first call and reused until a write clears hashed.
     */
    int hash() {
      if (!hashed) { hash = map.hashCode(); hashed = true; }
      return hash;
    }
  }

  /** Record, once, that this style read {@code key} from its parent. */
  void readParent(String key) {
    // Stays null until the first parent read, and then starts at a small capacity.
    if (parentReads == null) {
      parentReads = new java.util.ArrayList<>(2);
    }
    // The linear contains keeps each key once, in the order it was first read.
    if (!parentReads.contains(key)) {
      parentReads.add(key);
    }
  }

  List<String> parentReads;
  Vars.Registered registered;

  /**
   * Wrap parts, any of which may be {@link Customs#NONE} or shared with other
   * styles; {@code owned} tells whether {@code customs} may be written in place.
   */
  PropMap(HashMap<String, String> own, Customs customs, boolean owned, Set<String> local) {
    this.own = own;
    this.customs = customs;
    this.owned = owned;
    // an empty set is stored as null, so the filter is a null check
    this.local = (local != null && !local.isEmpty()) ? local : null;
  }

  /**
   * Starts unowned on the shared empty holder, so the first custom write copies NONE instead of
   * changing it.
   */
  PropMap() {
    this(new HashMap<>(), Customs.NONE, false, null);
  }

  /** A custom property: a name starting with {@code --}. */
  static boolean custom(Object k) {
    // The name needs at least two characters, so "-" and "-x" are ordinary, and a non-String key
    // is never custom.
    return k instanceof String s && s.length() > 1 && s.charAt(0) == '-' && s.charAt(1) == '-';
  }

  /**
   * Whether {@code k} lives in the shared custom-property holder rather than in
   * this style's own map. A custom name in {@link #local} is kept in the own map.
   */
  private boolean shared(Object k) {
    return custom(k) && (local == null || !local.contains(k));
  }

  /**
   * A copy of the custom properties of {@code m}: the holder's entries, with a
   * PropMap's locally stored customs laid over them.
   */
  static Map<String, String> customProperties(Map<String, String> m) {
    // Holder entries come first; a local name already present keeps its position and takes the own
    // map's value.
    Map<String, String> out = new LinkedHashMap<>(customsOf(m).map);
    if (m instanceof PropMap p && p.local != null) {
      for (String k : p.local) {
        String v = p.own.get(k);
        // A local name with no value in the own map is skipped, so the holder's value for it, if
        // any, remains.
        if (v != null) {
          out.put(k, v);
        }
      }
    }
    return out;
  }

  /**
   * An independent PropMap with the same entries as {@code src}. A PropMap
   * source has its own map copied and hands over its custom-property holder
   * unowned, along with its local set; any other map is copied entry by entry.
   */
  static PropMap copyOf(Map<String, String> src) {
    if (src instanceof PropMap p) {
      // The own map is copied, so ordinary writes stay separate; the holder is passed unowned, so
      // the copy's first custom write clones it.
      p.owned = false;
      return new PropMap(new HashMap<>(p.own), p.customs, false, p.local);
    }
    // Each entry goes through put, so custom names reach a fresh holder that is copied from NONE
    // on the first write.
    PropMap out = new PropMap();
    out.putAll(src);
    return out;
  }

  /**
   * The customs holder behind {@code m}: its own for a PropMap, the empty
   * holder for anything else.
   */
  static Customs customsOf(Map<String, String> m) {
    return m instanceof PropMap p ? p.customs : Customs.NONE;
  }

  /** Whether both maps are PropMaps sharing the same customs holder. */
  public static boolean sharesCustoms(Map<String, String> a, Map<String, String> b) {
    // Compares by identity: two holders with equal contents still give false.
    return (a instanceof PropMap p
        && b instanceof PropMap q
        && p.customs == q.customs);
  }

  /**
   * The own map of a PropMap, without the shared custom properties; any other
   * map is returned as is.
   */
  public static Map<String, String> ownOf(Map<String, String> m) {
    // Returns the live own map; writes made through it skip the routing in put.
    return m instanceof PropMap p ? p.own : m;
  }

  /** Mutable custom-property storage, copying the holder first if it is not owned. */
  private HashMap<String, String> writable() {
    // Example: maps A and B share holder H, both unowned; A.put("--x", "1") gives A a copy H2, and
    // B still reads H.
    if (!owned) {
      customs = new Customs(new HashMap<>(customs.map));
      owned = true;
    }
    // Cleared even when already owned, because every caller goes on to change the map.
    customs.hashed = false;
    return customs.map;
  }

  /** Detach the custom map so this style can grow its own. */
  void privatize() {
    // After this call the holder belongs to this map, so later custom writes happen in place.
    writable();
  }

  @Override
  public String get(Object k) {
    // A local custom name is looked up only in the own map, never in the holder.
    return shared(k) ? customs.map.get(k) : own.get(k);
  }

  @Override
  public String getOrDefault(Object k, String d) {
    return shared(k) ? customs.map.getOrDefault(k, d) : own.getOrDefault(k, d);
  }

  @Override
  public boolean containsKey(Object k) {
    return shared(k) ? customs.map.containsKey(k) : own.containsKey(k);
  }

  @Override
  public String put(String k, String v) {
    // Ordinary and local names always write straight to the own map.
    if (!shared(k)) {
      return own.put(k, v);
    }
    if (!owned) {
      // writing an unchanged value does not need to copy the shared holder
      String old = customs.map.get(k);
      // When v equals the stored value, the method returns that value and both maps keep sharing
      // the holder; a null v falls through to a real write.
      if (old != null && old.equals(v)) {
        return old;
      }
    }
    return writable().put(k, v);
  }

  @Override
  public String remove(Object k) {
    if (!shared(k)) {
      return own.remove(k);
    }
    // A missing key returns null without copying the holder.
    return customs.map.containsKey(k) ? writable().remove(k) : null;
  }

  @Override
  public int size() {
    // Adds the two sizes, less the holder entries hidden behind a local name.
    int n = own.size() + customs.map.size();
    if (local != null) {
      for (String k : local) {
        if (customs.map.containsKey(k)) {
          n--;
        }
      }
    }
    return n;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PropMap p && local == null && p.local == null) {
      // When both maps share one holder, the custom maps are not compared.
      return own.equals(p.own)
          && (customs == p.customs || customs.map.equals(p.customs.map));
    }
    // Against other Map types, AbstractMap compares entry by entry through entrySet().
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    // consistent with equals, which compares the own and customs maps
    if (local != null) {
      return super.hashCode();
    }
    return own.hashCode() + customs.map.hashCode();
  }

  @Override
  public Set<Entry<String, String>> entrySet() {
    return new AbstractSet<>() {
      public int size() { return PropMap.this.size(); }
      public Iterator<Entry<String, String>> iterator() {
        Iterator<Entry<String, String>> a = own.entrySet().iterator();
        Iterator<Entry<String, String>> b = customs.map.entrySet().iterator();
        // Write access is fixed when the iterator is created, from the ownership at that moment.
        boolean writes = owned;
        return new Iterator<>() {
          boolean inOwn;
          // Holder entries hidden behind a local name are skipped, so only this many remain.
          int left = PropMap.this.size() - own.size();
          public boolean hasNext() { return a.hasNext() || left > 0; }
          public Entry<String, String> next() {
            // Own entries always come first; inOwn records which map gave the last entry so
            // remove() targets that map.
            inOwn = a.hasNext();
            if (inOwn) {
              return a.next();
            }
            Entry<String, String> e = b.next();
            while (local != null && local.contains(e.getKey())) {
              e = b.next();
            }
            left--;
            // only the style that owns the customs map may write through it
            return writes ? e : new SimpleImmutableEntry<>(e);
          }
          public void remove() {
            if (inOwn) {
              a.remove();
            } else if (writes) {
              // The holder is about to change, so its memoised hash is cleared.
              customs.hashed = false;
              b.remove();
            } else {
              // The holder may be visible to other maps, so removing through an unowned one is
              // refused.
              throw new UnsupportedOperationException("shared custom properties");
            }
          }
        };
      }
    };
  }

}
