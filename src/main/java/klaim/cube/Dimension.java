/*
 * Keeps one dimension of a cube as a tree of items, with a root "all" item and, for non-periodic
 * dimensions, a "<>" total under it. Items can be found by list position, by lowercase id and by
 * lowercase caption. addItem creates each item reflectively and hangs it under a parent, which
 * updates the parent's level, path and per-level counts. load runs the loader and then rebuilds
 * the item list depth-first with attachItem, which renumbers the items and sorts their children;
 * reload then calls computeCoefficients on the root. The inner item classes link items across
 * dimensions: key and stored links by slot, period bitsets for BitmaskItem, and a single period
 * for KeyPeriodItem.
 */
package klaim.cube;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import klaim.cube.loaders.DelimitedDimensionLoader;
import klaim.cube.loaders.DimensionLoader;

/**
 * ThisItem must be a non-static inner item class with a constructor taking the owning Dimension,
 * because addItem looks up that constructor by reflection.
 */
public abstract class Dimension<ThisItem extends Dimension.DimensionItem> implements java.io.Serializable {

  DimensionLoader loader;
  Class<ThisItem> itemClass;
  long dimId = 0;
  /**
   * Set in the constructor to the size of cube.itemsById just before this dimension registers
   * itself.
   */
  int index = 0;
  boolean periodic = false;
  boolean parametric = false;
  boolean base = true;
  boolean stored = true;
  boolean hidden = false;

  /**
   * Transient, so after deserialization it is null and hasDateFormat returns false until
   * setDateFormat is called again.
   */
  transient DateTimeFormatter dateFormatter = null;
  transient Locale locale = new Locale("ru");
  /**
   * False whenever the caption is null or empty; otherwise it takes the hasCaption constructor
   * argument.
   */
  boolean named = true;

  public String name; // внутреннее имя объекта типа Dimension
  public String caption; // видимое название
  String description; // выводимое название

  ThisItem root; // корневой элемент
  /**
   * Stays null for periodic or date-formatted dimensions, because initRoot returns before creating
   * it.
   */
  ThisItem total;
  /**
   * An item's index is its position in this list; load sets the list to null and attachItem
   * rebuilds it in tree order.
   */
  List<ThisItem> items = new ArrayList<>(); // список всех вершин
  /**
   * Keys are lowercased ids, so lookups ignore case; reload replaces this TreeMap with a HashMap.
   */
  Map<String, ThisItem> itemsById = new TreeMap<>(); // карта вершин дерева по
                                                     // ид-ам
  private Map<String, ThisItem> itemsByCaption = new TreeMap<>(); // карта
                                                                  // вершин
                                                                  // дерева
                                                                  // по заголовкам

  List<String> comments = new ArrayList<>();
  /**
   * Cached result of getCommentsText, built on its first call.
   */
  String commentsText = null;

  String idFormat;

  List<Dimension> dependencies = new ArrayList<>();

  /**
   * Recomputed by computeCoefficients, which resets it at the root and adds one for each item
   * without children.
   */
  int leafCount;

  /**
   * Deepest level of any item added under a parent that already had another child.
   */
  int maxParentLevel;
  /**
   * Each registerAttribute call raises this; only items created afterwards get a values array of
   * this length.
   */
  int attributeCount = 0;
  List<DimensionValue> attributes = new ArrayList<>();

  public void setCaption(String caption) {
    this.caption = caption;
  }

  /**
   * An empty caption is stored as null and marks the dimension unnamed. The root is created before
   * index is read and before the dimension registers with the cube.
   */
  Dimension(CubeModel cube, long dimId, String caption, Class<ThisItem> itemClass,
      DimensionLoader loader, boolean periodic, boolean base, boolean stored,
      boolean parametric, boolean hidden, boolean hasCaption) {
    this.loader = loader;
    this.caption = caption;
    if (caption == null || caption.isEmpty()) {
      this.named = false;
      this.caption = null;
    } else {
      this.named = hasCaption;
    }
    this.dimId = dimId;

    this.periodic = periodic;
    this.base = base;
    this.stored = stored;
    this.parametric = parametric;
    this.hidden = hidden;

    this.itemClass = itemClass;
    initRoot(cube);

    index = cube.itemsById.size();
    cube.registerItem(this);
  }

  /**
   * Runs from the constructor, from reset and from reload. During construction dateFormatter is
   * still null, so only periodic decides there; on later calls a date format set in between also
   * suppresses the "<>" total, whose id is the empty string.
   */
  protected void initRoot(CubeModel cube) {
    root = addItem(null, ALL, "Все", "Все");
    if (isPeriodic() || hasDateFormat()) {
      return;
    }

    total = addChildItemWithCaption(root, "", "<>");
  }

  public void onRegistered(CubeModel c) {
  }

  /**
   * Rough byte estimate: the sum of the items' own estimates, plus about 40 bytes per collection,
   * 8 per list entry and 64 per map entry.
   */
  long memorySize() {
    long result = 0;
    for (DimensionItem item : getItems()) {
      result += item.estimateSize();
    }
    return result + (40 + 8 * items.size() + 40 + 8 * dependencies.size()
        + 40 + 8 * attributes.size() + 40 + 64 * itemsById.size()
        + 40 + 64 * itemsByCaption.size());
  }

  /**
   * Width comes from the hex length of the item count when first called, then stays cached; for
   * example 300 items gives "12c", so the format is "%03x".
   */
  public String getIdFormat() {
    if (idFormat == null) {
      String indexText = String.format("%x", getItems().size());
      idFormat = "%0" + indexText.length() + "x";
    }
    return idFormat;
  }

  public long getDimId() {
    return dimId;
  }

  /**
   * String.split takes a regular expression, so Cube.NAME_SEPARATOR is matched as a pattern; the
   * part before its first match is returned.
   */
  public String getShortCaption() {
    return caption.split(Cube.NAME_SEPARATOR)[0];
  }

  public String getDescription() {
    return description;
  }

  public DimensionLoader getLoader() {
    return loader;
  }

  // место измерения среди ключевых, параметрических или дополнительных измерений своей группы
  public abstract int getSlot();

  /**
   * Items added by the loader get provisional indexes; setting items to null and calling
   * attachItem on the root renumbers every reachable item in depth-first order. The id and caption
   * maps keep pointing to the same objects. For a CompositeDimension, each child dimension without
   * its own loader is rebuilt and notified the same way.
   */
  public void load(CubeModel cube) {
    if (loader != null) {
      loader.load(cube, this);
    }

    items = null;
    attachItem(getRoot());

    onLoad();
    if (this instanceof CompositeDimension) {
      CompositeDimension cd = (CompositeDimension) this;
      for (Dimension d : (List<Dimension>) cd.children) {
        if (d.getLoader() == null) {
          d.items = null;
          d.attachItem(d.getRoot());
          d.onLoad();
        }
      }
    }
  }

  /**
   * Drops all items and starts again from a fresh root; passing null to computeCoefficients makes
   * it build a new counter table and clear every cached coefficient.
   */
  public void reload(CubeModel cube, DimensionLoader loader) {
    this.loader = loader;
    this.items = new ArrayList<>();
    this.itemsById = new HashMap<>();
    this.itemsByCaption = new HashMap<>();
    this.root = null;
    initRoot(cube);
    this.load(cube);
    this.root.computeCoefficients(null);
  }

  /**
   * Only fields declared directly on the cube's runtime class are checked. Each field whose value
   * is this dimension sets name and adds the dimension to the cube's caption map, so with several
   * such fields the last one scanned supplies the name.
   */
  void registerFields(CubeModel cube) {
    Class<?> clazz = cube.getClass();
    Field[] fields = clazz.getDeclaredFields();
    for (Field f : fields) {
      try {
        f.setAccessible(true);
        if (f.get(cube) == this) {
          name = f.getName();
          cube.itemsByCaption.put(name, this);
        }
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Throws when the cube already finds a dimension under this name.
   */
  public void register(CubeModel cube, String name) {
    Dimension x = cube.findItemByCaption(name);
    if (x != null) {
      throw new RuntimeException("Duplicate dimension names " + name);
    }
    this.name = name;
    cube.itemsByCaption.put(name, this);
  }

  /**
   * Changes how attachItem sorts children and enables addDateItem.
   */
  public void setDateFormat(String df) {
    this.dateFormatter = DateTimeFormatter.ofPattern(df);
  }

  public boolean hasDateFormat() {
    return this.dateFormatter != null;
  }

  public DateTimeFormatter getDateFormatter() {
    return this.dateFormatter;
  }

  /**
   * Each property below comes in pairs whose second method is the negation of the first.
   */
  public boolean isPeriodic() {
    return periodic;
  }

  public boolean isAnalytical() {
    return !isPeriodic();
  }

  public boolean isKey() {
    return !isParametric();
  }

  public boolean isParametric() {
    return parametric;
  }

  public boolean isStored() {
    return stored;
  }

  public boolean isCalculated() {
    return !isStored();
  }

  public boolean isBase() {
    return base;
  }

  public boolean isAdditional() {
    return !isBase();
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean isVisible() {
    return !hidden;
  }

  public boolean hasCaption() {
    return named;
  }

  public abstract Dimension getDimension();

  public void setComments(List<String> comments) {
    this.comments = comments;
  }

  public List<String> getComments() {
    return comments;
  }

  /**
   * Returns "" when comments is null or has no entry at position.
   */
  public String getComment(int position) {
    if (comments == null || comments.size() <= position) {
      return "";
    }
    return comments.get(position);
  }

  /**
   * Each comment is followed by '~', and Cube.RAW_SUFFIX goes at the end; for ["a","b"] this gives
   * "a~b~" plus the suffix. reset and setComments do not clear this cache.
   */
  public String getCommentsText() {
    if (commentsText == null) {
      commentsText = "";
      if (comments != null) {
        for (String s : comments) {
          commentsText += s + '~';
        }
      }
      commentsText += Cube.RAW_SUFFIX;
    }
    return commentsText;
  }

  public String toString() {
    return caption + "(" + (isPeriodic() ? "periodic" : "analytical") + ","
        + (isParametric() ? "parametric" : "key") + "," + (isCalculated() ? "calculated" : "stored")
        + "," + (isBase() ? "base" : "additional") + ")";
  }

  /**
   * Creates one item, indexes it and attaches it to parent. Any failure, including the duplicate
   * checks and null arguments, reaches the caller wrapped in a further RuntimeException.
   */
  public ThisItem addItem(ThisItem parent, String id, String caption, String text) {
    try {
      // Making id the same reference as caption lets estimateSize, which compares them with ==,
      // count the shared string only once.
      if (id.equals(caption)) {
        id = caption;
      }
      // Captions ending in Cube.RAW_SUFFIX keep their id and caption untrimmed; text is always
      // trimmed.
      if (!caption.endsWith(Cube.RAW_SUFFIX)) {
        id = id.trim();
        caption = caption.trim();
      }
      text = text.trim();

      // Duplicates are checked case-insensitively. The caption check uses the full caption,
      // including any "##" part, while the map stores the caption without it.
      if (this.itemsById.containsKey(id.toLowerCase())) {
        throw new RuntimeException("Повторное значение id " + id + " элемента " + caption);
      }
      if (this.itemsByCaption.containsKey(caption.toLowerCase())) {
        throw new RuntimeException("Повторное значение элемента " + caption);
      }

      Constructor<ThisItem> c;
      Class itemClazz = this.itemClass;
      // A non-static inner class's constructor takes its enclosing instance as a parameter, so
      // this creates an item bound to this dimension.
      c = itemClazz.getDeclaredConstructor(Dimension.class);
      c.setAccessible(true);
      DimensionItem res = c.newInstance(this);
      res.id = id;
      int ord = -1;
      // A caption such as "May##5" becomes caption "May" with order 5; a non-numeric part after
      // "##" makes parseInt throw.
      if (caption.contains("##")) {
        ord = Integer.parseInt(caption.split("##")[1]);
        caption = caption.split("##")[0];
        res.order = ord;
      }
      res.caption = caption;
      res.text = text;

      // Provisional index; attachItem assigns the final one during load.
      res.index = this.items.size();
      items.add((ThisItem) res);
      itemsById.put(id.toLowerCase(), (ThisItem) res);
      itemsByCaption.put(caption.toLowerCase(), (ThisItem) res);

      if (parent != null) {
        parent.addChild((ThisItem) res);
        // Only items that have a sibling can raise maxParentLevel.
        if (parent.children.size() > 1) {
          if (maxParentLevel < res.level) {
            maxParentLevel = res.level;
            System.out.println("lastParentLevel:" + maxParentLevel + ", item:" + res.caption);
          }
        }
      }
      // Items created before any attribute is registered keep values null.
      if (attributeCount > 0) {
        res.values = new double[attributeCount];
      }
      return (ThisItem) res;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Pre-order walk: each item takes the next list position before its children do, so a parent's
   * new index is already set when a child rewrites its path. onLevelChanged receives the
   * provisional and the final index.
   */
  public void attachItem(ThisItem item) {
    if (items == null) {
      items = new ArrayList<>();
    }

    int prevIndex = item.index;
    item.index = items.size();
    onLevelChanged(prevIndex, item.index);
    items.add(item);

    // For an item at level 2 this sets path[2] to its own index, path[1] to its parent's and
    // path[0] to the root's. The root gets no path from addChild, so it skips this step.
    if (item.path != null) {
      item.path[item.level] = item.index;
      DimensionItem p = item.parent;
      for (int i = p.level; i >= 0; i--) {
        item.path[i] = p.index;
        p = p.parent;
      }
    }

    List<ThisItem> children = item.children;
    if (children != null) {
      // The sort rearranges the item's own children list. With a DelimitedDimensionLoader the load
      // order is kept; otherwise items are ordered by date when there is a date format, and by
      // compareOrder when there is not.
      if (!keepsLoadOrder()) {
        if (hasDateFormat()) {
          Collections.sort(children, new Comparator<ThisItem>() {
            @Override
            public int compare(ThisItem o1, ThisItem o2) {
              LocalDate d1 = dateOf(o1);
              LocalDate d2 = dateOf(o2);
              // значения, не прочитанные как даты (с RAW_SUFFIX, "<>"), идут после дат по названию
              if (d1 == null || d2 == null) {
                return d1 == d2 ? o1.caption.compareTo(o2.caption) : (d1 == null ? 1 : -1);
              }
              return d1.compareTo(d2);
            }

            private LocalDate dateOf(ThisItem item) {
              try {
                return LocalDate.parse(item.caption, dateFormatter);
              } catch (DateTimeParseException ex) {
                return null;
              }
            }
          });
        } else {
          Collections.sort(children);
        }
      }
      for (ThisItem ch : children) {
        attachItem(ch);
      }
    }

  }

  /**
   * Only a DelimitedDimensionLoader keeps the children in the order they were loaded.
   */
  private boolean keepsLoadOrder() {
    return (loader != null) && (loader instanceof DelimitedDimensionLoader);
  }

  /**
   * Hook called for every item during attachItem with its previous and new index.
   */
  protected void onLevelChanged(int oldIndex, int newIndex) {
  }

  public void onLoad() {
  }

  /**
   * The same key is used as id, caption and text.
   */
  public ThisItem addItemUnderRoot(String key) {
    return addItem(getRoot(), key, key, key);
  }

  public ThisItem addChildItem(ThisItem parent, String key) {
    return addItem(parent, key, key, key);
  }

  public ThisItem addRootItem(String id, String caption) {
    return addItem(getRoot(), id, caption, caption);
  }

  public ThisItem addRootItemWithCaption(String id, String caption, String text) {
    return addItem(getRoot(), id, caption, text);
  }

  public ThisItem addChildItemWithCaption(ThisItem parent, String key, String caption) {
    return addItem(parent, key, caption, caption);
  }

  /**
   * Returns the root without adding anything when key or value is null. A parseable value is
   * reformatted, so different spellings of the same date share one caption. An unparseable value
   * gets Cube.RAW_SUFFIX, which also stops addItem from trimming it.
   */
  public ThisItem addDateItem(String key, String value) {
    if (!hasDateFormat()) {
      throw new RuntimeException("Измерение " + this + " не содержит даты");
    }
    if (key == null || value == null) {
      return getRoot();
    }

    DimensionItem root = getRoot();
    String caption = null;
    try {
      LocalDate dt = LocalDate.parse(value, dateFormatter);
      caption = dateFormatter.format(dt);
    } catch (Exception ex) {
      caption = value + Cube.RAW_SUFFIX;
    }

    // Finding an item whose id equals the caption throws; otherwise a new child of the root is
    // created with key as its id.
    DimensionItem res = getItemById(caption);
    if (res == null) {
      res = addChildItemWithCaption((ThisItem) root, key, caption);
    } else {
      throw new RuntimeException("Повторное значение даты " + caption);
    }
    return (ThisItem) res;
  }

  /**
   * Links both ways: the item points to the factory and the factory to the item.
   */
  public ThisItem addLinkedItem(String itemName, CubeRule.RuleFactory factory) {
    DimensionItem res = addItemUnderRoot(itemName);
    res.link = factory;
    factory.item = res;
    return (ThisItem) res;
  }

  /**
   * Clears the item list and both maps and builds a new root. comments becomes null, so getComment
   * then returns "".
   */
  public void reset(CubeModel cube) {
    items.clear();
    itemsById.clear();
    itemsByCaption.clear();
    initRoot(cube);
    comments = null;
  }

  public List<ThisItem> getItems() {
    return items;
  }

  // список детей
  public List<ThisItem> getChildren(ThisItem item) {
    return item.getChildren();
  }

  /**
   * A negative level collects the leaves under from. Otherwise it collects the items at exactly
   * that level, and returns an empty result when from is already deeper. The optional dst list is
   * reused as the accumulator during recursion. For example, from the root with level 1 the root's
   * children are added in one step.
   */
  public List<ThisItem> collectAtLevel(ThisItem from, int level, List<ThisItem>... dst) {
    List<ThisItem> result = (dst.length > 0) ? dst[0] : new ArrayList<ThisItem>();
    boolean collect = from.level == level || level < 0
        && (from.getChildren() == null || from.getChildren().isEmpty());
    if (collect) {
      result.add(from);
    } else {
      if ((from.level < level || level < 0)
          && (from.getChildren() != null && !from.getChildren().isEmpty())) {
        boolean direct = from.level + 1 == level;
        if (direct) {
          result.addAll(from.children);
        } else {
          List<ThisItem> children = getChildren(from);
          for (ThisItem child : children) {
            collectAtLevel(child, level, result);
          }
        }
      }
    }
    return result;
  }

  /**
   * Works because addChild and removeChild set children back to null when they empty it.
   */
  public List<ThisItem> getLeaves() {
    List<ThisItem> items = new ArrayList<>();
    for (ThisItem item : getItems()) {
      if (item.children == null) {
        items.add(item);
      }
    }
    return items;
  }

  public ThisItem getRoot() {
    return root;
  }

  public ThisItem getTotal() {
    return total;
  }

  public ThisItem getItemById(String id) {
    return this.itemsById.get(id.toLowerCase());
  }

  public ThisItem getItemByKey(String id) {
    return this.itemsById.get(id.toLowerCase());
  }

  public ThisItem findItemByCaption(String caption) {
    return this.itemsByCaption.get(caption.toLowerCase());
  }

  /**
   * Only the caption lookup changes; the item stays in items and in itemsById.
   */
  public void removeCaption(String caption) {
    this.itemsByCaption.remove(caption.toLowerCase());
  }

  public ThisItem getItemByIndex(int index) {
    return this.items.get(index);
  }

  /**
   * Returns null when the item has no path or the path is shorter than level.
   */
  public ThisItem getAncestorAt(ThisItem from, int level) {
    int pi = from.getPathIndex(level);
    if (pi < 0) {
      return null;
    }
    return getItemByIndex(pi);
  }

  protected static final String ALL = "all";

  public abstract ThisItem createItem(Accumulator a);

  public ThisItem resolveItem(CubeCursor cursor) {
    return (ThisItem) cursor.getItem(this);
  }

  /**
   * Returns the attribute's slot in every item's values array.
   */
  int registerAttribute(DimensionValue attr) {
    attributes.add(attr);
    return attributeCount++;
  }

  public static interface DimensionHandle<ThisItem> extends Serializable {
    public String getName();

    public boolean isParametric();

    public boolean storeCaption();

    public DimensionLoader getDimensionLoader();

    public void init(CubeModel cb);

    public String getDescription();

    Dimension getBaseDimension();

    List<Dimension> getAllBaseDimensions();

    ThisItem getItem(Dimension requested, CubeCursor cursor);
  }

  /**
   * Node of the tree. Its links to items of other dimensions and its level bookkeeping are filled
   * in by addChild, linkDimension and computeCoefficients.
   */
  public class DimensionItem<ThisDimension extends Dimension>
      implements java.io.Serializable, Comparable {
    protected String id;
    protected int index; // позиция в списке элементов измерения
    protected String caption;
    protected String text;

    protected ThisItem parent;
    protected List<ThisItem> children;

    /**
     * storedLinks is indexed by the slot of additional dimensions, keyLinks by the slot of key
     * dimensions.
     */
    protected DimensionItem[] storedLinks;
    protected DimensionItem[] keyLinks;
    protected DimensionItem topAncestor = this;

    /**
     * Both are derived from index in computeCoefficients: index 13 gives byteIndex 1 and bitMask
     * 32.
     */
    protected int byteIndex;
    protected byte bitMask;
    protected int order = -1;
    protected double[] values;
    protected CubeRule.RuleFactory link;

    /**
     * path holds one ancestor index per level, ending with the item's own index. countsPerLevel
     * holds, for each level from this item down, how many items of its subtree are at that level.
     */
    int level = 0; // порядковый номер уровня
    int[] path; // индексы предков по уровням
    List<Integer> countsPerLevel;
    int[][] coefficients;
    protected DimensionItem dependsOn;

    /**
     * Approximate byte count. It uses == on id, caption and text so that shared strings are
     * counted once.
     */
    public int estimateSize() {
      return (24 + id.length() * 2) * 2 + 4 + (caption == id ? 1 : 2) * (24 + caption.length()) * 2
          + (text != id && text != caption ? 24 + text.length() * 2 : 0) + 8 + 8
          + (children == null ? 0 : 40 + 8 * children.size())
          + (storedLinks == null ? 0 : 24 + 8 * storedLinks.length)
          + (keyLinks == null ? 0 : 24 + 8 * keyLinks.length)
          + (values == null ? 0 : 24 + 8 * values.length)
          + 4 + (path == null ? 0 : 24 + 4 * path.length)
          + (countsPerLevel == null ? 0 : 40 + 16 * countsPerLevel.size())
          + (coefficients == null ? 0 : 24 + 24 * coefficients.length
              + 4 * coefficients.length * coefficients[0].length)
          + 4 + 1 + 4;
    }

    public ThisDimension getDimension() {
      return (ThisDimension) Dimension.this;
    }

    public String getId() {
      return id;
    }

    /**
     * Moves the id map entry to the new lowercase key before changing the field.
     */
    public void renameId(String newId) {
      Dimension.this.itemsById.put(newId.toLowerCase(),
          Dimension.this.itemsById.remove(this.id.toLowerCase()));
      this.id = newId;
    }

    public void renameCaption(String newCaption) {
      Dimension.this.itemsByCaption.put(newCaption.toLowerCase(),
          Dimension.this.itemsByCaption.remove(this.caption.toLowerCase()));
      this.caption = newCaption;
    }

    public int getIndex() {
      return index;
    }

    /**
     * True for the root, which always takes index 0.
     */
    public boolean notSet() {
      return index == 0;
    }

    public String getCaption() {
      return caption;
    }

    public String getText() {
      return text;
    }

    /**
     * An item that already has a parent is first detached: its old parent drops it, the emptied
     * list becomes null, and the count at the item's level goes down by one in the old parent and
     * each of its ancestors.
     */
    public void addChild(ThisItem item) {
      if (item.parent != null) {
        item.parent.children.remove(item);
        if (item.parent.children.isEmpty()) {
          item.parent.children = null;
        }
        DimensionItem p = item.parent;
        for (int i = item.parent.level; i >= 0; i--) {
          p.countsPerLevel.set(item.level, (Integer) p.countsPerLevel.get(item.level) - 1);
          p = p.parent;
        }
      }
      // The first child creates this item's counts list, padded with zeros up to its own level and
      // then 1 for itself. The root starts at [1].
      if (children == null) {
        children = new ArrayList<>();
        countsPerLevel = new ArrayList<>();
        for (int i = this.level; countsPerLevel.size() < i;) {
          countsPerLevel.add(0);
        }
        countsPerLevel.add(1);
      }
      item.parent = this;
      children.add(item);
      updateLevels(this, item);
    }

    /**
     * Sets the level and a fresh path for item, and adds one at item.level to p1 and each of its
     * ancestors. A list that is too short gets a new entry of 1. Adding two children under the
     * root turns [1] into [1,1] and then [1,2]. The recursion repeats this for a moved subtree.
     */
    private void updateLevels(DimensionItem p1, DimensionItem item) {
      item.level = p1.level + 1;
      item.path = new int[item.level + 1];
      item.path[item.level] = item.index;
      if (item.countsPerLevel == null) {
        item.countsPerLevel = new ArrayList<>();
        for (int i = item.level; item.countsPerLevel.size() < i;) {
          item.countsPerLevel.add(0);
        }
        item.countsPerLevel.add(1);
      }
      DimensionItem item2 = p1;
      for (int i0 = p1.level; i0 >= 0; i0--) {
        if (item2.countsPerLevel.size() <= item.level) {
          item2.countsPerLevel.add(1);
        } else {
          item2.countsPerLevel.set(item.level, (Integer) item2.countsPerLevel.get(item.level) + 1);
        }
        item.path[i0] = item2.index;
        item2 = item2.parent;
      }
      if (item.children != null) {
        for (Object c : item.children) {
          updateLevels(item, (DimensionItem) c);
        }
      }
    }

    /**
     * Refuses to remove an item whose children have children of their own. The removed item's
     * children move up under this item; they are copied first because addChild removes each one
     * from the list being read.
     */
    public void removeChild(ThisItem item) {
      if (item.children != null) {
        for (Object ii : item.children) {
          if (((DimensionItem) ii).children != null) {
            throw new RuntimeException("Нельзя удалять итог итогов");
          }
        }
      }
      this.children.remove(item);
      if (item.children != null && !item.children.isEmpty()) {
        List<ThisItem> unmount = new ArrayList<>();
        unmount.addAll(item.children);
        for (DimensionItem ii : unmount) {
          addChild((ThisItem) ii);
        }
      }
      if (children.isEmpty()) {
        children = null;
      }
    }

    public void setDependsOn(DimensionItem left) {
      dependsOn = left;
    }

    /**
     * Links right to this item and then to every item along the dependsOn chain.
     */
    public void linkChild(CubeModel cube, DimensionItem right) {
      right.linkDimension(cube, this);
      if (dependsOn != null) {
        dependsOn.linkChild(cube, right);
      }
    }

    /**
     * This item's dimension must be base and a CompositeDimension. An additional right dimension
     * must be stored and depend on this one, and goes into storedLinks, grown when slotCount has
     * risen. Otherwise right must be a base key dimension; it goes into keyLinks, sized by the
     * cube's key dimensions, and is added once to the composite's children.
     */
    public Dimension<ThisItem>.DimensionItem<ThisDimension> linkDimension(CubeModel cube, DimensionItem right) {
      if (!this.getDimension().isBase()) {
        throw new RuntimeException("Измерение " + this.getDimension() + " не является базовым");
      }
      CompositeDimension left = (CompositeDimension) this.getDimension();
      if (right.getDimension().isAdditional()) {
        if (!right.getDimension().isStored()) {
          throw new RuntimeException(
              "Измерение " + right.getDimension() + " не является хранимым");
        }
        if (right.getDimension().getDimension() != this.getDimension()) {
          throw new RuntimeException("Измерение " + right.getDimension() + " зависит от "
              + right.getDimension().getDimension() + ", а не от " + right.getDimension());
        }
        if (storedLinks == null) {
          storedLinks = new DimensionItem[left.slotCount];
        }
        if (storedLinks.length < left.slotCount) {
          storedLinks = Arrays.copyOf(storedLinks, left.slotCount);
        }
        storedLinks[right.getDimension().getSlot()] = right;
      } else {
        if (!right.getDimension().isBase()) {
          throw new RuntimeException(
              "Индексное измерение " + right.getDimension() + " не является базовым");
        }
        if (!right.getDimension().isKey()) {
          throw new RuntimeException(
              "Индексное измерение " + right.getDimension() + " не является ключевым");
        }
        if (keyLinks == null) {
          keyLinks = new DimensionItem[cube.keyDimensions.size()];
        }
        keyLinks[right.getDimension().getSlot()] = right;
        if (!left.children.contains(right.getDimension())) {
          left.children.add(right.getDimension());
        }
      }
      right.topAncestor = this;
      return this;
    }

    /**
     * Which array is used depends on d.base. Before any link is made, the dimension's root is
     * returned; a slot that was never linked returns null.
     */
    public DimensionItem getLinkedItem(Dimension d) {
      if (d.base) {
        if (keyLinks == null) {
          return d.getRoot();
        }
        return keyLinks[d.getSlot()];
      }
      if (storedLinks == null) {
        return d.getRoot();
      }
      return storedLinks[d.getSlot()];
    }

    public DimensionItem getTopAncestor() {
      return topAncestor;
    }

    public ThisItem getParent() {
      return parent;
    }

    public List<ThisItem> getChildren() {
      return children;
    }

    /**
     * Drops the cached coefficients of this item and all its descendants.
     */
    private void clearCache() {
      coefficients = null;
      if (children != null) {
        for (DimensionItem c : children) {
          c.clearCache();
        }
      }
    }

    // Пересчитывает коэффициенты уровней элемента и его потомков
    public void computeCoefficients(int[][] totalCoefficients) {
      if (this == getDimension().getRoot()) {
        getDimension().leafCount = 0;
      }
      if (children != null) {
        ((ArrayList) this.children).trimToSize();
      } else {
        getDimension().leafCount++;
      }
      // Index 13 gives byteIndex 1 and bitMask 1<<5 = 32.
      byteIndex = index / 8;
      bitMask = (byte) (1 << (index % 8));

      // A fresh table has row k set to 1 in columns 0..k. Clearing the caches makes every item
      // rebuild its coefficients from this table.
      if (totalCoefficients == null) {
        totalCoefficients = new int[100][];
        for (int k = 0; k < 100; k++) {
          totalCoefficients[k] = new int[100];
          for (int i = 0; i <= k; i++) {
            totalCoefficients[k][i] = 1;
          }
        }
        clearCache();
      }
      if (coefficients == null) {
        // лист стоит сам за себя и на более глубоких уровнях измерения
        coefficients = new int[children != null || countsPerLevel == null ? this.level + 1 : getDimension().getRoot().countsPerLevel.size()][];
        for (int i = 0; i < coefficients.length; i++) {
          coefficients[i] = new int[this.level + 1];
          for (int j = 0; j <= i && j <= this.level; j++) {
            coefficients[i][j] = totalCoefficients[i][j];
          }
        }
      }

      if (children != null) {
        for (DimensionItem c : children) {
          c.computeCoefficients(totalCoefficients);
        }
      }

      // After the subtree is done, the counters for this item's ancestor columns are raised in
      // each row this item covers. Rows deeper than this item are then reset to 1 from its level
      // rightwards, so the next sibling's subtree starts over.
      for (int k = this.level; k < coefficients.length; k++) {
        for (int i = 0; i < this.level; i++) {
          totalCoefficients[k][i]++;
        }
      }
      for (int k = this.level + 1; k < 100; k++) {
        for (int i = this.level; i < 100; i++) {
          totalCoefficients[k][i] = 1;
        }
      }
    }

    /**
     * Returns 0 when the item has no counts or level is at or beyond the depth of the root's
     * counts. A negative level means this item's deepest level. The result counts the items
     * returned by getItemsAtLevel, so a shallower leaf counts as one.
     */
    public int countAtLevel(int level) {
      if (countsPerLevel == null || getDimension().getRoot().countsPerLevel.size() <= level) {
        return 0;
      }
      if (level < 0) {
        level = countsPerLevel.size() - 1;
      }
      return level < this.level ? 0 : getItemsAtLevel(level).size();
    }

    public int getPathIndex(int level) {
      if (path == null || path.length <= level) {
        return -1;
      }
      return path[level];
    }

    /**
     * The row is i and the column is l, the reverse of the argument order; a row past the end
     * returns -1.
     */
    public int getCoefficient(int l, int i) {
      if (coefficients.length <= i) {
        return -1;
      } else {
        return coefficients[i][l];
      }
    }

    // список элементов на заданном уровне
    public List<DimensionItem> getItemsAtLevel(int level) {
      if (level < this.level) {
        return null;
      }
      if (level == this.level) {
        return Arrays.asList(this);
      }
      if (this.children == null) {
        return Arrays.asList(this);
      }
      if (level == this.level + 1) {
        return new ArrayList<>(this.children);
      }
      List<DimensionItem> result = new ArrayList<>();
      for (DimensionItem chld : this.children) {
        result.addAll(chld.getItemsAtLevel(level));
      }
      return result;
    }

    public String toString() {
      return this.caption;
    }

    /**
     * Uses the "##" order only when both items have one; otherwise captions are compared
     * case-sensitively.
     */
    public int compareOrder(DimensionItem o) {
      return (order >= 0 && o.order >= 0)
          ? (order - o.order)
          : (caption.compareTo(o.caption));
    }

    /**
     * values exists only if attributes were registered before this item was created.
     */
    public void setValue(DimensionValue value, double v) {
      this.values[value.attributeIndex] = v;
    }

    public double getValue(DimensionValue value) {
      return values[value.attributeIndex];
    }

    /**
     * With idFormat "%03x", index 26 gives "01a".
     */
    String formatIndex() {
      return String.format(this.getDimension().getIdFormat(), index);
    }

    @Override
    public int compareTo(Object o) {
      return compareOrder((DimensionItem) o);
    }
  }

  /**
   * Item of a periodic dimension that keeps a bitset of its owner items, taken from their
   * bitPosition values.
   */
  public class BitmaskItem extends DimensionItem {
    long[] bits;
    protected boolean fixed;
    protected int bitPosition = -1;
    private int wordIndex = -1; // индекс в массиве
    private long wordMask;
    private long[] bitset;
    private List<BitmaskItem> owners;
    public volatile PeriodDimension.PeriodIterator cache;

    @Override
    public int estimateSize() {
      return super.estimateSize()
          + (bits == null ? 0 : (24 + 8 * bits.length))
          + 1 + 4 + 4
          + (bitset == null ? 0 : 192 * bitset.length)
          + (owners == null ? 0 : 40 + 8 * owners.size())
          + 8;
    }


    /**
     * Built on the first call. An additional dimension gets an empty list, any other the leaves
     * under this item. If linkPeriod has already created the list, that list is returned instead.
     */
    List<BitmaskItem> getOwners() {
      if (owners == null) {
        if (this.getOwnerDimension().isAdditional()) {
          owners = new ArrayList<>();
        } else {
          owners = this.getOwnerDimension().collectAtLevel(this, -1, new List[0]);
        }

      }

      return owners;

    }

    void clearBits() {
      this.bitset = null;
    }

    /**
     * Built lazily with one bit per owner that is not fixed, sized as items/64 + 1 words;
     * clearBits forces a rebuild.
     */
    long[] getBits() {
      if (bitset == null) {
        bitset = new long[getOwnerDimension().self().items().size() / 64 + 1];
        for (BitmaskItem own : getOwners()) {
          if (!own.fixed)
            own.setBit(bitset);
        }
      }
      return bitset;
    }

    /**
     * Returns a copy of the bitset ANDed with mask. mask must be at least as long as the bitset; a
     * null mask returns a plain copy.
     */
    public long[] mergeBits(long[] mask) {
      long[] result = new long[getBits().length];
      System.arraycopy(bitset, 0, result, 0, this.bitset.length);
      if (mask != null) {
        for (int i = 0; i < bitset.length; i++) {
          result[i] &= mask[i];
        }
      }
      return result;
    }

    /**
     * Reads bitset directly, so getBits or mergeBits must have built it first.
     */
    public boolean intersects(long[] bits2) {
      if (bits2 != null) {
        for (int i = 0; i < bitset.length; i++) {
          if ((bitset[i] & bits2[i]) != 0L) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Computed once from bitPosition, so bitPosition must be set before the first call; position
     * 70 gives word 1 and mask 1L<<6.
     */
    int getWordIndex() {
      if (wordIndex < 0) {
        wordIndex = bitPosition / 64;
        wordMask = 1L << (bitPosition - wordIndex * 64);
      }
      return wordIndex;
    }

    void setBit(long[] bits) {
      bits[this.getWordIndex()] |= wordMask;
    }

    public boolean testBit(long[] bits) {
      return (bits[this.getWordIndex()] & wordMask) != 0;
    }

    /**
     * Double-checked locking on the volatile field, so concurrent callers create the iterator only
     * once.
     */
    public PeriodDimension.PeriodIterator getCache() {
      if (cache == null) {
        synchronized (this) {
          if (cache == null) {
            cache = getOwnerDimension().iteratorOf(this, null);
          }
        }
      }
      return cache;
    }

    /**
     * Accepts only periodic or parametric dimensions and links through the base class. For a
     * periodic item, this item is also added to the owners of that item and of each of its
     * ancestors.
     */
    public BitmaskItem linkPeriod(CubeModel cube, DimensionItem right) {
      if (right.getDimension().isPeriodic() || right.getDimension().isParametric()) {
        super.linkDimension(cube, right);
        if (right.getDimension().isPeriodic()) {
          for (BitmaskItem p = (BitmaskItem) right; p != null; p = (BitmaskItem) p.parent) {
            if (p.owners == null) {
              p.owners = new ArrayList<>();
            }
            p.owners.add(this);
          }
        }
      } else {
        throw new RuntimeException("Измерение " + right.getDimension()
            + " не является периодическим или параметрическим");
      }

      return this;
    }

    @Override
    public DimensionItem linkDimension(CubeModel cube, DimensionItem right) {
      return linkPeriod(cube, right);
    }

    public PeriodDimension getOwnerDimension() {
      return (PeriodDimension) super.getDimension();
    }

    @Override
    public Dimension getDimension() {
      return getOwnerDimension();
    }
  }

  /**
   * Item whose dimension is viewed as a KeyDimension.
   */
  public class PeriodicItem extends DimensionItem {
    public KeyDimension getPeriodDimension() {
      return (KeyDimension)super.getDimension();
    }

    @Override
    public Dimension getDimension() {
      return getPeriodDimension();
    }

  }

  /**
   * Parameter item that can hold at most one periodic item. Setting it marks the parameter
   * dimension as multi-valued, and a second period throws. Links to non-periodic dimensions go to
   * the base linking.
   */
  public class KeyPeriodItem extends DimensionItem {
    BitmaskItem period = null;

    @Override
    public int estimateSize() {
      return super.estimateSize()
          + 8;
    }

    public ParameterDimension getParameterDimension() {
      return (ParameterDimension) super.getDimension();
    }

    public BitmaskItem getPeriod() {
      return period;
    }

    @Override
    public Dimension<ThisItem>.DimensionItem<ParameterDimension> linkDimension(CubeModel cube, DimensionItem right) {
      if (right.getDimension().isPeriodic() && period != null) {
        throw new RuntimeException("Элементу " + this + " измерения " + this.getParameterDimension().name
            + " присваивается ключевой период " + right + ", но уже присвоен " + period);
      } else if (right.getDimension().isPeriodic()) {
        period = (BitmaskItem) right;
        this.getParameterDimension().multiValued = true;
        return this;
      } else {
        return super.linkDimension(cube, right);
      }
    }

    @Override
    public Dimension getDimension() {
      return getParameterDimension();
    }
  }

}
