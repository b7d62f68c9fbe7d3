/*
 * Holds a named, colored group of Setting entries, keeps each entry paired with a toggle row in an
 * owning ScrollPane, and converts the group to and from a JSON object whose item array is rebuilt
 * entry by entry. The create factories build a Screen header, wire a ContentPanel listener to it
 * and then fill the list; addItem and removeSetting both dereference the panel given to setOwner,
 * so it must be set before they run. JSON keys come from small decoder methods that link a
 * CallSite once, keep it in a LinkCell slot and invoke it with an int and a long. The private
 * static resolvers turn long keys into classes, fields and methods through two parallel caches,
 * and bootstrap and bootstrapInvoke bind those lookups to a MutableCallSite on the first call.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Insets;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * getItems and replaceItems are overridden so every inherited operation reads and writes the
 * settings list held here.
 */
public class SettingGroup extends Container5<Setting> {

   /**
    * Replaced wholesale by replaceItems, so it may be a list supplied from outside; create fills
    * it with addAll, which bypasses addItem and so builds no toggle rows.
    */
   private List<Setting> settings;
   /**
    * Fixed at construction and read only through getColor.
    */
   private final Color color;
   /**
    * A value of -1 marks a group created without an index: addItem then forces each added
    * Setting's count to -1, and create passes false as the toggles flag to ContentPanel.
    */
   private int index;
   /**
    * Set by setOwner; addItem sizes rows against its width and removeSetting scans its view, so it
    * must be set before either runs.
    */
   protected ScrollPane panel;
   /**
    * Shared palette colors, assigned in the static initializer: green (0,170,0), gray
    * (170,170,170) and red (170,0,0).
    */
   public static final Color GREEN;
   public static final Color GRAY;
   public static final Color RED;
   /**
    * Indexed in step with stringCache: a slot starts as encoded text or an already resolved Class
    * and is overwritten with the Class, Field or Method once resolved, so later lookups return the
    * cached object directly.
    */
   private static final Object[] objectCache;
   /**
    * Holds the decoded text for a slot; a non-null entry tells decodeIndex the slot is already
    * decoded.
    */
   private static final String[] stringCache;


   /**
    * Private so that groups come only from create, which also attaches the header listener and
    * records the default value.
    */
   private SettingGroup(Object parent, String name, Color color, int index, Screen title) {
      super(parent, name, title);
      this.settings = new ArrayList();
      this.color = color;
      this.index = index;
   }

   /**
    * Delegates with index -1, the value that marks a group without an index.
    */
   public static SettingGroup create(Object parent, String name, String title, Color color, List<Setting> settings) {
      return create(parent, name, title, color, -1, settings);
   }

   /**
    * Wraps the varargs in a fixed-size list view; the group copies the elements with addAll, so
    * later changes to the group's list do not touch the array.
    */
   public static SettingGroup create(Object parent, String name, String title, Color color, Setting... settings) {
      return create(parent, name, title, color, -1, Arrays.asList(settings));
   }

   /**
    * Builds the header Screen with padding 10, constructs the group, records the incoming list as
    * its default value, links header and group both ways, installs the ContentPanel listener and
    * only then copies the settings into the group's own list.
    */
   public static SettingGroup create(Object parent, String name, String title, Color color, int index, List<Setting> settings) {
      Screen topPanelName = new Screen(title);
      topPanelName.setPadding(10.0D);

      SettingGroup me = new SettingGroup(parent, name, color, index, topPanelName);
      // Stored before the copy below, so the default value refers to the caller's list object, not
      // to the group's internal list.
      me.setDefaultValue(settings);
      topPanelName.setConfigEntry(me);
      // Toggles are requested only for groups that carry an index; -1 gives false.
      attachPanel(topPanelName, me, index != -1);
      me.settings.addAll(settings);

      return me;
   }

   /**
    * Creates the ContentPanel with the group's stored index, so it must run after the constructor
    * has set that field.
    */
   private static void attachPanel(Screen topPanelName, SettingGroup me, boolean wantToggles) {
      topPanelName.setListener(new ContentPanel(me, me.getIndex(), wantToggles));
   }

   public Color getColor() {
      return this.color;
   }

   @Override
   public List<Setting> getItems() {
      return this.settings;
   }

   @Override
   public void replaceItems(List<Setting> settings) {
      this.settings = settings;
   }

   /**
    * Renaming through the inherited setter has no effect, so the name passed to create stays
    * fixed.
    */
   @Override
   public void setLabel(String name) {
      // intentionally ignored
   }

   /**
    * Builds a Setting from a name and default key and routes it through addItem, so it also gets a
    * toggle row in the panel.
    */
   public Setting createSetting(String name, int defaultKey) {
      return this.addItem(new Setting(name, defaultKey));
   }

   /**
    * Appends to the list first, then builds a one-cell grid row holding a SettingToggle for the
    * entry and adds that row to the owning panel; the same Setting is returned so calls can chain.
    */
   @Override
   public Setting addItem(Setting e) {
      this.getItems().add(e);
      // In an unindexed group every new entry's count is forced to -1, whatever it held before.
      if(this.index == -1) {
         e.setCount(-1);
      }

      // The row is 95 wide with a 1x1 grid, gaps of 2 and a left inset of 5.
      Container row = new Container(false);
      row.setWidth(95.0D);
      row.setLayout(new GridLayout(1.0D, 1.0D, 2, 2, new Insets(0, 5, 0, 0)));
      // The toggle is not kept in a variable; given the row, it ends up as the row's first child,
      // which get(0) below relies on and which is how removeSetting later finds it.
      new SettingToggle(row, e, this);
      // the toggle took the row's layout over as its own, which lays its label out with the row's margin and gap:
      // the row gets a fresh layout, and the entry spans the editor, less that margin and gap twice and the box
      row.setLayout(new GridLayout(1.0D, 1.0D, 2, 2, new Insets(0, 5, 0, 0)));
      row.getChildren().get(0).setWidth(this.panel.getWidth() - 24.0D);
      this.panel.addEntry(row);
      return e;
   }

   @Override
   public void setOwner(ScrollPane panel) {
      this.panel = panel;
   }

   /**
    * Removes the entry from the list, then walks every row of the panel's view looking for a
    * toggle that holds an equal Setting or one with the same name ignoring case, and detaches that
    * row from the view.
    */
   public void removeSetting(Setting e) {
      // Any exception from the list removal is swallowed, so a fixed-size list installed through
      // replaceItems still lets the row be removed from the panel.
      try {
         this.getItems().remove(e);
      } catch (Exception ignored) {
         ;
      }

      Container remFrom = null;
      Iterator rows = this.panel.getView().getChildren().iterator();

      // The outer loop runs once: after the scan it removes at most one row and returns. If
      // several rows match, the break leaves only the inner loop, so scanning continues and the
      // last matching row is the one removed.
      while(true) {
         while(rows.hasNext()) {
            Element element = (Element)rows.next();
            if(element instanceof Container) {
               Container container = (Container)element;
               Iterator children = container.getChildren().iterator();

               while(children.hasNext()) {
                  Element element2 = (Element)children.next();
                  if(element2 instanceof SettingToggle) {
                     SettingToggle toggle = (SettingToggle)element2;
                     // Names match case-insensitively, so removing a Setting named Jump also drops
                     // a row whose toggle holds a different Setting named jump.
                     if(toggle.getSetting().equals(e) || toggle.getSetting().getName().equalsIgnoreCase(e.getName())) {
                        remFrom = container;
                        break;
                     }
                  }
               }
            }
         }

         if(remFrom != null) {
            this.panel.getView().removeChild(remFrom);
         }

         return;
      }
   }

   @Override
   public boolean fromJson(JsonObject jsonObject) {
      if(jsonObject.get(decodeTypeKey(296, 285878886504499L)).getAsString().equalsIgnoreCase(this.getName())) {
         // When the entry is present but not an array the existing entries are left as they were,
         // yet true is still returned because the name matched.
         if(jsonObject.get(decodeArrayKey(297, 285878886504499L)).isJsonArray()) {
            JsonArray jsonArray = jsonObject.get(decodeListKey(298, 285878886504499L)).getAsJsonArray();
            // Iterates over a copy because removeSetting changes the list being walked; walking
            // the live ArrayList would throw ConcurrentModificationException.
            Iterator iterator = (new ArrayList(this.getItems())).iterator();

            while(iterator.hasNext()) {
               Setting setting = (Setting)iterator.next();
               this.removeSetting(setting);
            }

            iterator = jsonArray.iterator();

            while(iterator.hasNext()) {
               JsonElement jsonElement = (JsonElement)iterator.next();

               try {
                  // Each element starts as a blank Setting with key -1 that its own fromJson
                  // fills; an element that is not an object or fails to parse is skipped while the
                  // rest still load.
                  Setting e = new Setting("", -1);
                  e.fromJson(jsonElement.getAsJsonObject());
                  this.addItem(e);
               } catch (Exception ignored) {
                  ;
               }
            }
         }

         return true;
      }

      return super.fromJson(jsonObject);
   }

   @Override
   public JsonObject toJson() {
      JsonObject jsonObject = super.toJson();
      JsonArray jsonArray = new JsonArray();
      Iterator iterator = this.getItems().iterator();

      while(iterator.hasNext()) {
         Setting e = (Setting)iterator.next();
         jsonArray.add(e.toJson());
      }

      jsonObject.add(decodeSettingsKey(299, 285878886504499L), jsonArray);
      return jsonObject;
   }

   /**
    * Reports whether any entry matches the given ItemStack. With flag true an empty group returns
    * false at once; with flag false the loop still runs, and an empty list also ends with false,
    * so both flags give the same answer.
    */
   public boolean handleKey(ItemStack key, boolean flag) {
      if(!flag || !this.settings.isEmpty()) {
         Iterator iterator = this.getItems().iterator();

         while(iterator.hasNext()) {
            Setting setting = (Setting)iterator.next();
            if(setting.matches(key)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Convenience form that passes flag false.
    */
   public boolean handleKey(ItemStack key) {
      return this.handleKey(key, false);
   }

   /**
    * Only enabled entries count, so a disabled entry with the same name leaves the name free. Both
    * sides are lowercased, so Sprint and SPRINT clash. An empty group gives true.
    */
   public boolean isNameUnique(String name) {
      boolean result = true;
      Iterator iterator = this.settings.iterator();

      while(iterator.hasNext()) {
         Setting g = (Setting)iterator.next();
         if(g.isEnabled()) {
            if(g.getName().toLowerCase().equals(name.toLowerCase())) {
               return false;
            }

            result = true;
         }
      }

      return result;
   }

   /**
    * Linear, case-insensitive search that, unlike isNameUnique, also returns disabled entries;
    * gives the first match in list order, or null.
    */
   public Setting findSetting(String name) {
      Iterator iterator = this.settings.iterator();

      while(iterator.hasNext()) {
         Setting setting = (Setting)iterator.next();
         if(setting.getName().toLowerCase().equals(name.toLowerCase())) {
            return setting;
         }
      }

      return null;
   }

   public int getIndex() {
      return this.index;
   }

   /**
    * Takes the slot from the top 18 bits of the key (l >>> 46) and, unless the slot is already
    * decoded or holds no String, fills stringCache for it by XORing the slot text with six key
    * values derived from the same long; returns the slot either way.
    */
   private static int decodeIndex(long l)  {
      int i = (int)(l >>> 46);
      String s = stringCache[i];
      if(s != null)return i;
      Object o = objectCache[i];
      if(!(o instanceof String))return i;

      int count = 0;
      int shift;
      // Bits 42 to 47 pick one of 64 shift amounts from this fixed table, with the default
      // covering 63.
      switch((int)(l >>> 42 & 63L)) {
         case 0:
            shift = 53;
            break;
         case 1:
            shift = 56;
            break;
         case 2:
            shift = 10;
            break;
         case 3:
            shift = 50;
            break;
         case 4:
            shift = 35;
            break;
         case 5:
            shift = 32;
            break;
         case 6:
            shift = 1;
            break;
         case 7:
            shift = 43;
            break;
         case 8:
            shift = 48;
            break;
         case 9:
            shift = 19;
            break;
         case 10:
            shift = 8;
            break;
         case 11:
            shift = 18;
            break;
         case 12:
            shift = 24;
            break;
         case 13:
            shift = 36;
            break;
         case 14:
            shift = 12;
            break;
         case 15:
            shift = 63;
            break;
         case 16:
            shift = 37;
            break;
         case 17:
            shift = 38;
            break;
         case 18:
            shift = 42;
            break;
         case 19:
            shift = 21;
            break;
         case 20:
            shift = 44;
            break;
         case 21:
            shift = 17;
            break;
         case 22:
            shift = 60;
            break;
         case 23:
            shift = 59;
            break;
         case 24:
            shift = 54;
            break;
         case 25:
            shift = 57;
            break;
         case 26:
            shift = 29;
            break;
         case 27:
            shift = 61;
            break;
         case 28:
            shift = 15;
            break;
         case 29:
            shift = 11;
            break;
         case 30:
            shift = 31;
            break;
         case 31:
            shift = 0;
            break;
         case 32:
            shift = 3;
            break;
         case 33:
            shift = 7;
            break;
         case 34:
            shift = 13;
            break;
         case 35:
            shift = 55;
            break;
         case 36:
            shift = 20;
            break;
         case 37:
            shift = 51;
            break;
         case 38:
            shift = 22;
            break;
         case 39:
            shift = 4;
            break;
         case 40:
            shift = 9;
            break;
         case 41:
            shift = 52;
            break;
         case 42:
            shift = 6;
            break;
         case 43:
            shift = 27;
            break;
         case 44:
            shift = 41;
            break;
         case 45:
            shift = 26;
            break;
         case 46:
            shift = 30;
            break;
         case 47:
            shift = 2;
            break;
         case 48:
            shift = 49;
            break;
         case 49:
            shift = 46;
            break;
         case 50:
            shift = 25;
            break;
         case 51:
            shift = 14;
            break;
         case 52:
            shift = 58;
            break;
         case 53:
            shift = 33;
            break;
         case 54:
            shift = 34;
            break;
         case 55:
            shift = 40;
            break;
         case 56:
            shift = 62;
            break;
         case 57:
            shift = 45;
            break;
         case 58:
            shift = 39;
            break;
         case 59:
            shift = 47;
            break;
         case 60:
            shift = 5;
            break;
         case 61:
            shift = 16;
            break;
         case 62:
            shift = 28;
            break;
         default:
            shift = 23;
      }

      int[] ai = new int[6];

      // Each key value comes from one 7-bit group of the low 42 bits, highest group first, minus
      // the shift and wrapped into 0..127: a group of 5 with shift 10 gives 5 - 10 + 128 = 123.
      for(int j = 0; j < 6; ++j) {
         count = (int)(l >>> 7 * (5 - j) & 127L) - shift;
         if(count < 0) {
            count += 128;
         }

         ai[j] = count;
      }

      char[] ac = ((String)o).toCharArray();

      // Characters are XORed with the key values in turn, cycling every six; a key value of 0 ends
      // the loop and leaves the rest of the text unchanged.
      for(int k = 0; k < ac.length; ++k) {
         count = ai[k % ai.length];
         if(count == 0) {
            break;
         }

         ac[k] = (char)(ac[k] ^ count);
      }

      // Caching the text means the XOR pass runs once per slot; later calls exit at the
      // stringCache check.
      stringCache[i] = new String(ac);
      return i;
   }

   /**
    * Seeds the five slots; slot 1 holds the int primitive class already resolved, with its text
    * set, so loadClass returns it without calling Class.forName.
    */
   private static void initTables() {

      objectCache[0] = "";
      objectCache[1] = Integer.TYPE;
      stringCache[1] = "java/lang/Integer";
      objectCache[2] = "";
      objectCache[3] = "";
      objectCache[4] = "";
   }

   /**
    * Slots still holding text are loaded with Class.forName on the decoded name and replaced by
    * the Class; slots already holding a Class return it directly. A load failure becomes a
    * RuntimeException carrying only the exception's text.
    */
   private static Class loadClass(long l) {
      Class type = null;
      int i = decodeIndex(l);
      Object o = objectCache[i];


      try {
         if(o instanceof String) {
            type = Class.forName(stringCache[i]);
            objectCache[i] = type;
            return type;
         }
      } catch (Exception exception) {
         throw new RuntimeException(exception.toString());
      }

      type = (Class)o;

      return type;
   }

   /**
    * Looks only at fields declared directly on owner, matching both name and exact type; inherited
    * fields are reached by callers walking up the hierarchy.
    */
   private static Field findField(Class owner, String s, Class type) {
      Field fields[] = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; i++) {
         Field field = fields[i];

         if(field.getName().equals(s) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Depth-first search of owner and then each superinterface in declaration order, returning the
    * first hit.
    */
   private static Field findFieldInInterfaces(Class owner, String s, Class type) {
      Class interfaces[] = null;
      Field field = findField(owner, s, type);
      if(field != null) {
         return field;
      } else {
         interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; i++) {
               field = findFieldInInterfaces(interfaces[i], s, type);
               if(field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Decoded text has three parts separated by backspace characters: a base-36 key for the owner
    * class, the field name and a base-36 key for the field type. The search climbs from owner
    * through its superclasses, checking each class and then its interfaces, and caches the Field
    * in the slot so the next call returns it directly.
    */
   private static Field resolveField(long l) {
      Field field = null;
      int i = decodeIndex(l);
      Object obj = objectCache[i];
      if(obj instanceof String) {
         String s = stringCache[i];
         int j = s.indexOf('\b');
         String ownerKey = s.substring(0, j);
         Class owner = loadClass(Long.parseLong(ownerKey, 36));
         j++;
         int k = s.indexOf('\b', j);
         String name = s.substring(j, k);
         k++;
         String typeKey = s.substring(k);
         Class fieldType = loadClass(Long.parseLong(typeKey, 36));

         Class current = owner;
         while(true) {
            field = findField(current, name, fieldType);
            if(field != null) {
               objectCache[i] = field;
               return field;
            }

            Class interfaces[] = current.getInterfaces();
            if(interfaces != null) {
               for(int idx = 0; idx < interfaces.length; idx++) {
                  field = findFieldInInterfaces(interfaces[idx], name, fieldType);
                  if(field != null) {
                     objectCache[i] = field;
                     return field;
                  }
               }
            }

            // The climb ends at java.lang.Object with a RuntimeException naming owner, field type
            // and field name.
            if(current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            // A null superclass, as for an interface owner, switches the climb to the class loaded
            // from a fixed key, so the loop always has a class to test.
            if(current == null) {
               current = loadClass(271870621506853L);
            }
         }
      } else {
         field = (Field)obj;
         return field;
      }
   }

   /**
    * Matches name, exact return type and exact parameter types in order among methods declared on
    * owner; the inner loop returns once all count parameters agree and breaks at the first
    * mismatch.
    */
   private static Method findMethod(Class owner, String s, Class returnType, int count, Class[] paramTypes) {
      Method methods[] = owner.getDeclaredMethods();

      for(int j = 0; j < methods.length; j++) {
         Method method = methods[j];

         if(method.getName().equals(s) && method.getReturnType() == returnType) {
            Class declared[] = method.getParameterTypes();
            if(declared.length == count) {
               for(int k = 0; ; k++) {
                  if(k >= count) {
                     return method;
                  }
                  if(declared[k] != paramTypes[k]) {
                     break;
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Depth-first over owner and its superinterfaces, like findFieldInInterfaces but for methods.
    */
   private static Method findMethodInInterfaces(Class owner, String s, Class returnType, int count, Class[] paramTypes) {
      Class interfaces[] = null;
      Method method = findMethod(owner, s, returnType, count, paramTypes);
      if(method != null) {
         return method;
      } else {
         interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int j = 0; j < interfaces.length; j++) {
               method = findMethodInInterfaces(interfaces[j], s, returnType, count, paramTypes);
               if(method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Decoded text is an owner key, a name, then base-36 type keys each ended by a backspace, the
    * last being the return type. The class chain up to Object is searched first and the interfaces
    * of each class in that chain second, so a class method wins over an interface method of the
    * same signature; the result is cached in the slot.
    */
   private static Method resolveMethod(long l) {
      Method method = null;
      int i = decodeIndex(l);
      Object obj = objectCache[i];
      if(obj instanceof String) {
         String s = stringCache[i];
         int j = s.indexOf('\b');
         String ownerKey = s.substring(0, j);
         Class owner = loadClass(Long.parseLong(ownerKey, 36));
         j++;
         int k = s.indexOf('\b', j);
         String name = s.substring(j, k);
         int pos = k;
         int typeCount = -1;
         Class returnType = null;
         // count the encoded types that follow the name
         do {
            // typeCount starts at -1 because the first pass only steps past the separator after
            // the name: for name followed by A and B, each ended by a backspace, the loop counts
            // 2, giving A as the single parameter and B as the return type.
            typeCount++;
            pos++;
            pos = s.indexOf('\b', pos);
         } while(pos > -1);

         // All types but the last are parameters, so a single encoded type means a method with no
         // arguments.
         int paramCount = typeCount - 1;
         Class paramTypes[] = new Class[paramCount];
         pos = k + 1;

         // the last encoded type is the return type
         for(j = 0; j < typeCount; j++) {
            int end = s.indexOf('\b', pos);
            String typeKey = s.substring(pos, end);
            returnType = loadClass(Long.parseLong(typeKey, 36));
            if(j < paramCount) {
               paramTypes[j] = returnType;
            }
            pos = end + 1;
         }

         Class current = owner;
         do {
            method = findMethod(current, name, returnType, paramCount, paramTypes);
            if(method != null) {
               objectCache[i] = method;
               return method;
            }
            // Reaching Object without a match ends the class phase and moves on to the interface
            // phase.
            if(current.getName().equals("java.lang.Object")) {
               break;
            }
            current = current.getSuperclass();
            if(current == null) {
               current = loadClass(271870621506853L);
               continue;
            }
         } while(true);
         Class candidate = owner;

         do {
            Class interfaces[] = candidate.getInterfaces();
            if(interfaces != null) {
               for(int idx = 0; idx < interfaces.length; idx++) {
                  method = findMethodInInterfaces(interfaces[idx], name, returnType, paramCount, paramTypes);
                  if(method != null) {
                     objectCache[i] = method;
                     return method;
                  }
               }

            }
            if(candidate.getName().equals("java.lang.Object"))break;
            candidate = candidate.getSuperclass();
            if(candidate == null) {
               candidate = loadClass(271870621506853L);
            }
         } while(true);
            // Neither phase matched: the message lists owner, return type, name and each parameter
            // type name.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for(int p = 0; p < paramCount; p++) {
               buffer.append(paramTypes[p].getName());
               if(p + 1 < paramCount) {
                  buffer.append(", ");
               }
            }

            buffer.append(')');
            throw new RuntimeException(buffer.toString());

      } else {
         method = (Method)obj;
         return method;
      }
   }

   /**
    * Resolves the field or method stored under the key and returns a handle to it.
    * The first character of the descriptor selects the kind of access.
    * @param lookup Caller bytecode abilities
    * @param callsite Call site
    * @param descriptor Access descriptor
    * @param expectedType Type of the call site, whose last parameter is the long key
    * @param key Encoded key of the field or method
    * @return Handle that ignores the trailing key argument
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callsite, String descriptor, MethodType expectedType, long key) {
      // The first descriptor character picks the lookup: four characters select field getters and
      // setters, one selects findVirtual, J selects findStatic, and any other character falls back
      // to findSpecial with the lookup class as caller.
      char lookupType = descriptor.charAt(0);
      java.lang.reflect.Field f = null;
      java.lang.reflect.Method m = null;

      try
      {
         MethodHandle outMethodHandle;

         switch(lookupType)
         {
            case '\u00A2': // Instance field get
            case '\u00DA': // Instance field set
            case '\u00D3': // Static field get
            case '\u00CD': // Static field set

               f = resolveField(key);
               Class fieldDeclaringClass = f.getDeclaringClass();
               String fieldName = f.getName();
               Class fieldType = f.getType();

               if(lookupType == '\u00A2')
                  outMethodHandle = lookup.findGetter(fieldDeclaringClass, fieldName, fieldType);
               else if(lookupType == '\u00DA')
                  outMethodHandle = lookup.findSetter(fieldDeclaringClass, fieldName, fieldType);
               else if(lookupType == '\u00D3')
                  outMethodHandle = lookup.findStaticGetter(fieldDeclaringClass, fieldName, fieldType);
               else
                  outMethodHandle = lookup.findStaticSetter(fieldDeclaringClass, fieldName, fieldType);
               break;

            default: // Virtual, static or special call

               m = resolveMethod(key);
               Class methodDeclaringClass = m.getDeclaringClass();
               String methodName = m.getName();

               // The type is rebuilt from the reflected method so the handle lookup asks for
               // exactly the signature resolveMethod matched.
               MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
               if(lookupType == '\u00CF')
                  outMethodHandle = lookup.findVirtual(methodDeclaringClass, methodName, mt);
               else if(lookupType == 'J')
                  outMethodHandle = lookup.findStatic(methodDeclaringClass, methodName, mt);
               else
                  outMethodHandle = lookup.findSpecial(methodDeclaringClass, methodName, mt, lookup.lookupClass());

               break;
         }

         // Drop the last long arg
         outMethodHandle = MethodHandles.dropArguments(outMethodHandle, expectedType.parameterCount()-1, long.class);

         return outMethodHandle;

      } catch(Exception ex) {
         // Failures are rethrown unchecked with the exception class, the resolved member if there
         // is one, and the original message.
         StringBuilder sb = new StringBuilder();
         sb.append(ex.getClass().getName()).append(" : ").append(f != null ?
                 f.toString() : m != null ? m.toString() : " null ").append(" : ").append(ex.toString());
         throw new RuntimeException(sb.toString());
      }


   }

   /**
    * Runs on the first call through a site: the key is the last argument, the resolved handle is
    * cast to the site type and installed as its target so later calls go straight to it, and this
    * first call is finished by spreading the collected arguments into the handle.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callsite, String descriptor, MethodType type, Object[] args) {
      try {

         MethodHandle outMethodHandle = resolveHandle(lookup, callsite, descriptor, type, ((Long)args[(args.length-1)]).longValue());
         callsite.setTarget(MethodHandles.explicitCastArguments(outMethodHandle, type));
         return ((Object)(outMethodHandle.asSpreader(Object[].class, args.length)).invoke(args));
      } catch (Throwable thrown) {
         // rethrow lets checked throwables leave unchanged without being declared.
         throw rethrow(thrown);
      }
   }

   /**
    * Creates a mutable site whose first target collects all call arguments into an Object[] and
    * forwards them, with lookup, site, descriptor and type bound in front, to the handle from
    * invokeHandle, whose type matches bootstrapInvoke's signature.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
      MutableCallSite callsite = new MutableCallSite(type);

      try {
         MethodHandle collector = (invokeHandle().asCollector(Object[].class, (type.parameterCount())));
         MethodHandle target = MethodHandles.insertArguments(collector, 0, lookup, callsite, descriptor, type);
         target = MethodHandles.explicitCastArguments(target, type);
         callsite.setTarget(target);
         return callsite;
      } catch (Exception exception) {
         throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), exception);
      }
   }

   /**
    * The generic cast lets a checked Throwable leave a method that declares none; the return type
    * only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }



   ///////////////
   // Decoders
   ///////////////

   private static String decodeTypeKey(int i, long l)  {
      // Links a call site on first use and keeps it in LinkCell slot 0, or keeps the LinkageError
      // so later calls rethrow the same failure instead of linking again; the site's target is
      // then called with the int and long and its String returned.
      LinkCell cell = LinkCell.cells.get(0);
      if (cell == null) {
         try {
            // The site comes from the bootstrap handle with this class's lookup, an empty name and
            // the (int, long) to String type, and linkSite checks the target has exactly that
            // type.
            CallSite c = (CallSite) LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
            cell = LinkCell.keep(0, c, null);
         } catch (LinkageError linkageError) {
            cell = LinkCell.keep(0, null, linkageError);
         }
      }
      try {
         // invokeExact needs the call shape (int, long) returning String to equal the target type,
         // which linkSite has already checked.
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, l);
      } catch (Throwable throwable) {
         throw LinkCell.passThrough(throwable);
      }
   }

   /**
    * Looks up a static bootstrap method on Strings once and keeps it in slot 1; reflective
    * failures are first turned into the matching LinkageError so a LinkCell can store them.
    */
   private static MethodHandle bootstrapHandle() {
      LinkCell cell = LinkCell.cells.get(1);
      if (cell == null) {
         try {
            MethodHandle mh = MethodHandles.lookup().findStatic(Strings.class, "bootstrap" , bootstrapType());
            cell = LinkCell.keep(1, mh, null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            cell = LinkCell.keep(1, null, LinkCell.linkFailure(reflectiveOperationException));
         } catch (LinkageError linkageError) {
            cell = LinkCell.keep(1, null, linkageError);
         }
      }
      return (MethodHandle) cell.get();
   }

   /**
    * Lookup, name and type: the shape linkSite passes to the bootstrap handle.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * The (int, long) to String shape shared by all four key decoders.
    */
   private static MethodType decodeType() {
      return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Same as decodeTypeKey with its own site in slot 2, so each decoder links separately.
    */
   private static String decodeArrayKey(int i, long l)  {
      LinkCell cell = LinkCell.cells.get(2);
      if (cell == null) {
         try {
            CallSite c = (CallSite) LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
            cell = LinkCell.keep(2, c, null);
         } catch (LinkageError linkageError) {
            cell = LinkCell.keep(2, null, linkageError);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, l);
      } catch (Throwable throwable) {
         throw LinkCell.passThrough(throwable);
      }
   }

   /**
    * Same pattern, kept in slot 3.
    */
   private static String decodeListKey(int i, long l)  {
      LinkCell cell = LinkCell.cells.get(3);
      if (cell == null) {
         try {
            CallSite c = (CallSite) LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
            cell = LinkCell.keep(3, c, null);
         } catch (LinkageError linkageError) {
            cell = LinkCell.keep(3, null, linkageError);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, l);
      } catch (Throwable throwable) {
         throw LinkCell.passThrough(throwable);
      }
   }

   /**
    * Same pattern, kept in slot 4; used by toJson.
    */
   private static String decodeSettingsKey(int i, long l)  {
      LinkCell cell = LinkCell.cells.get(4);
      if (cell == null) {
         try {
            CallSite c = (CallSite) LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
            cell = LinkCell.keep(4, c, null);
         } catch (LinkageError linkageError) {
            cell = LinkCell.keep(4, null, linkageError);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, l);
      } catch (Throwable throwable) {
         throw LinkCell.passThrough(throwable);
      }
   }

   /**
    * Cached in slot 5 like bootstrapHandle; bootstrap collects arguments to fit the type from
    * invokeType.
    */
   private static MethodHandle invokeHandle() {
      LinkCell cell = LinkCell.cells.get(5);
      if (cell == null) {
         try {
            MethodHandle mh = MethodHandles.lookup().findStatic(SettingGroup.class, "" , invokeType());
            cell = LinkCell.keep(5, mh, null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            cell = LinkCell.keep(5, null, LinkCell.linkFailure(reflectiveOperationException));
         } catch (LinkageError linkageError) {
            cell = LinkCell.keep(5, null, linkageError);
         }
      }
      return (MethodHandle) cell.get();
   }

   private static MethodType invokeType() {
      return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   /**
    * Holds one linked value or the error that stopped linking, shared through a six-slot atomic
    * array indexed by the fixed numbers used above.
    */
   private static final class LinkCell {

      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(6);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkCell keep(int index, Object value, LinkageError error) {
         // compareAndSet keeps the first stored cell if two threads link at once; both then return
         // the winner, so every caller sees one value per slot.
         cells.compareAndSet(index, null, new LinkCell(value, error));
         return cells.get(index);
      }

      /**
       * A stored linkage error is rethrown on every access, not only the first.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Calls the bootstrap with lookup, name and type, and rejects a result that is not a
       * CallSite or whose target type differs from the requested type in args[2]. Errors pass
       * through; any other throwable is wrapped in BootstrapMethodError.
       */
      static Object linkSite(MethodHandle bootstrap, Object ... args) {
         try {
            Object callSite = bootstrap.invokeWithArguments(args);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return callSite;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
       * result through an identity handle of the class in args[2], which casts it to that type.
       */
      static Object linkConstant(MethodHandle bootstrap, Object ... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * Maps a reflective exception to the LinkageError that linking would raise: a LinkageError
       * cause is returned as is; otherwise IllegalAccess, NoSuchMethod and NoSuchField map to
       * their Error forms and anything else to IncompatibleClassChangeError, with the cause
       * chained.
       */
      static LinkageError linkFailure(ReflectiveOperationException reflectiveOperationException) {
         if (reflectiveOperationException.getCause() instanceof LinkageError) {
            return (LinkageError) reflectiveOperationException.getCause();
         }
         LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
         if (reflectiveOperationException instanceof IllegalAccessException) {
            linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
         }
         if (reflectiveOperationException instanceof NoSuchMethodException) {
            linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
         }
         if (reflectiveOperationException instanceof NoSuchFieldException) {
            linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
         }
         linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
         return linkageError;
      }

      /**
       * Same unchecked-throw cast as rethrow, for the decoder methods.
       */
      static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }

   static {
      // The caches must exist before initTables seeds them, and both are sized for the five slots
      // it fills.
      objectCache = new Object[5];
      stringCache = new String[5];
      initTables();
      GREEN = new Color(0, 170, 0);
      GRAY = new Color(170, 170, 170);
      RED = new Color(170, 0, 0);
   }

}
