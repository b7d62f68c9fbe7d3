/*
 * Shows one Setting as a row with a checkbox, a label and an optional count, and passes checkbox
 * clicks and state changes straight to that setting. The constructor adds the row, a 12x12
 * checkbox panel and a 2-pixel spacer to the host in that order, and draw looks up the display
 * label through BaseHandle on every frame. Static helpers turn encoded per-slot specs in slots and
 * slotNames into classes, fields, methods and method handles, caching each resolved object back
 * into its slot. The three decodeString methods get label and icon text through call sites that
 * are linked once and kept in CallSiteLinkage.cells.
 */
package app.linkage;

import java.awt.Insets;
import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class SettingToggle extends LabelPanel implements Toggleable3 {

   /**
    * The setting whose enabled flag this row reads and writes; toggle, isChecked and setChecked
    * all go through it, so the row keeps no checked state of its own.
    */
   private Setting setting;
   /**
    * Supplies the row background colour in draw, which is darkened while the mouse is over the
    * row.
    */
   private SettingGroup theme;
   // Each slot holds an encoded string until it is resolved to a class, field or method.
   private static final Object[] slots = new Object[5];
   // Decoded text of each slot.
   private static final String[] slotNames = new String[5];


   static {
        // Fills the slot table when the class loads, so resolveSlot always finds an entry in each
        // of the five slots.
        initTables();
    }

   public SettingToggle(Container host, Setting setting, SettingGroup theme) {
      super("", false);
      this.theme = theme;
      this.setting = setting;
      this.setLayout(new GridLayout(2.0D, 10.0D, 1, 1, new Insets(0, 0, 0, 0)));
      this.setHeight(12.0D);
      this.setLayout(host.getLayout());
      // Clicks on the row go to ClickHandler2, and the checkbox gets its own ToggleListener5
      // below.
      this.addListener(new ClickHandler2(this));
      LabelPanel checkbox = new LabelPanel(decodeString0(2, 319931175749626L), true);
      checkbox.setHeight(12.0D);
      checkbox.setWidth(12.0D);
      checkbox.addListener(new ToggleListener5(this, theme, setting));
      // The row is added to the host before its checkbox and spacer, so they follow it in the
      // host's child order.
      host.addChild(this);
      host.addChild(checkbox);
      // A blank label 2 pixels high, added after the checkbox to separate this entry from whatever
      // the host adds next.
      TextLabel2 spacer = new TextLabel2("", Font2.DEFAULT, 1.0D);
      spacer.setHeight(2.0D);
      host.addChild(spacer);
   }

   @Override
   public void draw(boolean hud) {
      super.draw(hud);
      FontRenderer font = GameClient.getFontRenderer();
      String label = null;

      BaseHandle handle;
      try {
         // A non-numeric or empty name makes parseInt throw NumberFormatException, and any
         // exception from fromIndex is caught too, so both cases fall back to byName: for example
         // "12" goes to fromIndex(12) and "abc" to byName("abc").
         handle = BaseHandle.fromIndex(Integer.parseInt(this.setting.getName()));
      } catch (Exception e) {
         handle = BaseHandle.byName(this.setting.getName());
      }

      // label stays null when no handle is found or the handle is not present, and the raw setting
      // name is drawn instead.
      if(handle != null && handle.isPresent()) {
         label = handle.getNameOf(ItemStack.of(handle));
         // A meta of -1 means there is none; otherwise the label from the handle is replaced by
         // the raw setting name, a decoded string and the meta value.
         if(this.setting.getMeta() != -1) {
            label = this.setting.getName() + decodeString1(3, 319931175749626L) + this.setting.getMeta();
         }
      }

      // The background covers the whole row and switches to the darker theme colour while hovered.
      RectRenderer.drawRect(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), this.isMouseOver()?this.theme.getColor().darker():this.theme.getColor());
      // Sets the current GL colour to opaque white before the text and boxes are drawn.
      GL11.glColor4d(1.0D, 1.0D, 1.0D, 1.0D);
      if(label != null) {
         // Text starts 15 pixels in, to the right of the 12-pixel checkbox square drawn at the
         // row's left edge.
         font.drawString(label, this.getX() + 15.0D, this.getY() + 4.0D, -1, 0.5D);
      } else {
         font.drawString(this.setting.getName(), this.getX() + 15.0D, this.getY() + 4.0D, -1, 0.5D);
      }

      // A count of -1 means there is none; otherwise it is right-aligned with a 2-pixel margin, so
      // a row 100 wide with text 10 wide draws it at x + 88.
      if(this.setting.getCount() != -1) {
         font.drawString(this.setting.getCount() + "", this.getX() + this.getWidth() - font.getStringWidth(this.setting.getCount() + "") - 2.0D, this.getY() + 2.0D, -1);
      }

      // A 12x12 square in a translucent packed ARGB colour, then an opaque black 8x8 square inset
      // by 2 pixels on each side.
      RectRenderer.drawRect(this.getX(), this.getY(), this.getX() + 12.0D, this.getY() + 12.0D, 1342177280);
      RectRenderer.drawRect(this.getX() + 2.0D, this.getY() + 2.0D, this.getX() + 10.0D, this.getY() + 10.0D, -16777216);
      // When checked, the inner 8x8 square is filled white and an icon named by a decoded string
      // is drawn over it in black.
      if(this.isChecked()) {
         RectRenderer.drawRect(this.getX() + 2.0D, this.getY() + 2.0D, this.getX() + 10.0D, this.getY() + 10.0D, Color.WHITE);
         IconRenderer.drawIcon(Color.BLACK, (float)this.getX() + 2.0F, (float)this.getY() + 2.0F, decodeString2(4, 319931175749626L), 8.0F, 8.0F, false);
      }

   }

   @Override
   public void toggle() {
      // Flips the setting itself; the checkbox changes on the next draw because isChecked reads
      // the setting.
      this.setting.setEnabled(!this.setting.isEnabled());
   }

   @Override
   public boolean isChecked() {
      return this.setting.isEnabled();
   }

   @Override
   public void setChecked(boolean checked) {
      this.setting.setEnabled(checked);
   }

   public Setting getSetting() {
      return this.setting;
   }

   // Decodes the slot's string in place with a key derived from the given value.
   private static int resolveSlot(long key) {
      // The bits from 46 up give the slot index, which must be 0 to 4 for the five-entry tables.
      int i = (int)(key >>> 46);
      String s = slotNames[i];
      // Once a slot's text is decoded it is kept, so each slot is decoded at most once; slot 1 is
      // filled in initTables and never decoded.
      if(s != null)
         return i;
      Object original = slots[i];
      // A slot that already holds a resolved Class, Field or Method, or anything other than a
      // String, is returned without decoding.
      if(!(original instanceof String))
         return i;
      // Bits 42 to 47 choose, through the switch, a shift from 0 to 63 that is subtracted from
      // each key group below.
      int id = (int)(key >>> 42) & 0x3F;
      int i0;
      switch(id) {
      case 0:
         i0 = 50;
         break;
      case 1:
         i0 = 48;
         break;
      case 2:
         i0 = 60;
         break;
      case 3:
         i0 = 17;
         break;
      case 4:
         i0 = 49;
         break;
      case 5:
         i0 = 31;
         break;
      case 6:
         i0 = 59;
         break;
      case 7:
         i0 = 55;
         break;
      case 8:
         i0 = 3;
         break;
      case 9:
         i0 = 7;
         break;
      case 10:
         i0 = 21;
         break;
      case 11:
         i0 = 43;
         break;
      case 12:
         i0 = 15;
         break;
      case 13:
         i0 = 51;
         break;
      case 14:
         i0 = 41;
         break;
      case 15:
         i0 = 19;
         break;
      case 16:
         i0 = 10;
         break;
      case 17:
         i0 = 1;
         break;
      case 18:
         i0 = 33;
         break;
      case 19:
         i0 = 62;
         break;
      case 20:
         i0 = 56;
         break;
      case 21:
         i0 = 44;
         break;
      case 22:
         i0 = 54;
         break;
      case 23:
         i0 = 2;
         break;
      case 24:
         i0 = 6;
         break;
      case 25:
         i0 = 40;
         break;
      case 26:
         i0 = 29;
         break;
      case 27:
         i0 = 58;
         break;
      case 28:
         i0 = 16;
         break;
      case 29:
         i0 = 28;
         break;
      case 30:
         i0 = 0;
         break;
      case 31:
         i0 = 25;
         break;
      case 32:
         i0 = 26;
         break;
      case 33:
         i0 = 30;
         break;
      case 34:
         i0 = 45;
         break;
      case 35:
         i0 = 18;
         break;
      case 36:
         i0 = 12;
         break;
      case 37:
         i0 = 22;
         break;
      case 38:
         i0 = 63;
         break;
      case 39:
         i0 = 23;
         break;
      case 40:
         i0 = 61;
         break;
      case 41:
         i0 = 27;
         break;
      case 42:
         i0 = 39;
         break;
      case 43:
         i0 = 5;
         break;
      case 44:
         i0 = 35;
         break;
      case 45:
         i0 = 34;
         break;
      case 46:
         i0 = 46;
         break;
      case 47:
         i0 = 47;
         break;
      case 48:
         i0 = 32;
         break;
      case 49:
         i0 = 11;
         break;
      case 50:
         i0 = 13;
         break;
      case 51:
         i0 = 53;
         break;
      case 52:
         i0 = 52;
         break;
      case 53:
         i0 = 57;
         break;
      case 54:
         i0 = 20;
         break;
      case 55:
         i0 = 14;
         break;
      case 56:
         i0 = 38;
         break;
      case 57:
         i0 = 36;
         break;
      case 58:
         i0 = 9;
         break;
      case 59:
         i0 = 24;
         break;
      case 60:
         i0 = 37;
         break;
      case 61:
         i0 = 42;
         break;
      case 62:
         i0 = 8;
         break;
      default:
         i0 = 4;
      }

      int high = i0;
      int[] k = new int[6];

      // Six 7-bit groups are read from the top group (bits 35-41) down to the lowest (bits 0-6),
      // each reduced by the shift and wrapped into 0-127: a group of 10 with a shift of 50 gives
      // -40, plus 128, so 88.
      for(int chars = 0; chars < k.length; ++chars) {
         int n = (int)(key >>> 7 * (5 - chars)) & 127;
         int shifted = n - high;
         if(shifted < 0) {
            shifted += 128;
         }

         k[chars] = shifted;
      }

      char[] data = ((String)original).toCharArray();

      // Each character is XORed with the group for its position, cycling every six characters; a
      // zero group stops decoding and leaves the remaining characters as they were.
      for(int n = 0; n < data.length; ++n) {
         int mask = k[n % k.length];
         if(mask == 0)
            break;

         data[n] = (char)(data[n] ^ mask);
      }

      // Only the text is stored here; slots keeps the encoded string until loadClass,
      // resolveField4 or resolveMethod4 replaces it with the resolved object.
      slotNames[i] = new String(data);
      return i;
   }

   /**
    * Slot 1 gets int's Class and a preset name, so resolveSlot returns it without decoding and
    * loadClass hands back the Class directly.
    */
   private static void initTables() {
      Object[] table = slots;
      table[0] = "<0`";
      table[1] = Integer.TYPE;
      slotNames[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   /**
    * Resolves the slot's decoded name with Class.forName the first time and caches the Class in
    * slots so later calls skip the lookup; any failure becomes a RuntimeException that carries
    * only the original exception's text.
    */
   private static Class loadClass(long key) {
      int slot = resolveSlot(key);
      Object cached = slots[slot];

      Class type;
      try {
         if(cached instanceof String) {
            type = Class.forName(slotNames[slot]);
            slots[slot] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class)cached;
      return type;
   }

   /**
    * Looks only at fields declared on owner itself; the name and the exact type must both match,
    * and null means no match.
    */
   private static Field findField4(Class owner, String name, Class type) {
      for(Field field : owner.getDeclaredFields()) {
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Searches owner, then each of its superinterfaces depth-first in declaration order, returning
    * the first match or null.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findField4(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findFieldInInterfaces(interfaces[i], name, type);
               if(field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * The decoded spec has three parts split by character code 8: the owner's class key in base 36,
    * the field name and the type's class key in base 36, so "a", "x" and "b" give owner key 10,
    * name x and type key 11; the owner, its interfaces and its superclasses up to Object are
    * searched in turn, and the Field found is cached in the slot.
    */
   private static Field resolveField4(long key) {
      int slot = resolveSlot(key);
      Object cached = slots[slot];
      if(cached instanceof String) {
         String spec = slotNames[slot];
         int start = spec.indexOf(8);
         Class owner = loadClass(Long.parseLong(spec.substring(0, start), 36));
         ++start;
         int end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         Class type = loadClass(Long.parseLong(spec.substring(++end), 36));

         Class current = owner;
         while(true) {
            Field field = findField4(current, name, type);
            if(field != null) {
               slots[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  field = findFieldInInterfaces(interfaces[i], name, type);
                  if(field != null) {
                     slots[slot] = field;
                     return field;
                  }
               }
            }

            // Object is the last class checked; reaching it with no match throws with the owner,
            // type and name in the message.
            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // getSuperclass returns null for interfaces and primitive types, and the search then
            // continues from the class loaded with a fixed key.
            if(current == null) {
               current = loadClass(241598169608762L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Matches only methods declared on owner itself, by name, exact return type and exact parameter
    * types in order; null means no match.
    */
   private static Method findMethod4(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actual = method.getParameterTypes();
            if(actual.length == paramCount) {
               boolean matches = true;

               for(int j = 0; j < paramCount; ++j) {
                  if(actual[j] != paramTypes[j]) {
                     matches = false;
                     break;
                  }
               }

               if(matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findMethod4(owner, name, returnType, paramCount, paramTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
               if(method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * After the owner key and name, every type key ends with character code 8 and the last one is
    * the return type, so keys A, B and R give typeCount 3, paramCount 2, parameters (A, B) and
    * return type R; the superclass chain is searched first, then the interfaces of each class in
    * that chain, and the Method found is cached in the slot.
    */
   private static Method resolveMethod4(long key) {
      int slot = resolveSlot(key);
      Object cached = slots[slot];
      if(cached instanceof String) {
         String spec = slotNames[slot];
         int start = spec.indexOf(8);
         Class owner = loadClass(Long.parseLong(spec.substring(0, start), 36));
         ++start;
         int end = spec.indexOf(8, start);
         String name = spec.substring(start, end);
         int typeCount = -1;
         int cursor = end;

         do {
            ++typeCount;
            ++cursor;
         } while((cursor = spec.indexOf(8, cursor)) > -1);

         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int pos = end + 1;

         // The last type in the list is the return type.
         for(int i = 0; i < typeCount; ++i) {
            int next = spec.indexOf(8, pos);
            returnType = loadClass(Long.parseLong(spec.substring(pos, next), 36));
            if(i < paramCount) {
               paramTypes[i] = returnType;
            }

            pos = next + 1;
         }

         Class current = owner;

         Method method;
         while(true) {
            method = findMethod4(current, name, returnType, paramCount, paramTypes);
            if(method != null) {
               slots[slot] = method;
               return method;
            }

            // Object ends the superclass pass, so a method declared on a class in the chain is
            // found before any interface method with the same signature.
            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = loadClass(241598169608762L);
               continue;
            }
         }

         Class searched = owner;
         while(true) {
            Class[] interfaces;
            if((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                  if(method != null) {
                     slots[slot] = method;
                     return method;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            if(searched == null) {
               searched = loadClass(241598169608762L);
            }
         }

         // With no match anywhere, the message lists the owner, return type, name and the
         // comma-separated parameter type names.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int index = 0;

         while(true) {
            if(index >= paramCount) {
               message.append(')');
               throw new RuntimeException(message.toString());
            }

            message.append(paramTypes[index].getName());
            ++index;
            if(index < paramCount) {
               message.append(", ");
            }
         }
      } else {
         return (Method)cached;
      }
   }

   // The first character of the call name selects the kind of handle to look up.
   private static MethodHandle findMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char op = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // 'g' and three other characters select field access (instance getter, instance setter,
         // static getter, static setter); any other character resolves a method, where one
         // character selects findVirtual, 'Y' selects findStatic and the rest use findSpecial with
         // the lookup class as caller.
         if(op != 'g' && op != '\u00c5' && op != '\u00c2' && op != '\u00cb') {
            method = resolveMethod4(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(op == '\u00a2') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if(op == 'Y') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, lookup.lookupClass());
            }
         } else {
            field = resolveField4(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if(op == 'g') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if(op == '\u00c5') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if(op == '\u00c2') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // The site's type has one extra trailing long, the key, so dropping a long at the last
         // position lets the handle take and ignore it: a getter of type (Object)Object becomes
         // (Object,long)Object.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names the field or method when resolution got that far, and " null "
         // otherwise.
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Runs on the first call through a site: it resolves the real target from the trailing key,
    * relinks the site so later calls go straight to that target, then finishes the current call by
    * spreading args into the new handle.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
      try {
         MethodHandle handle = findMethodHandle(lookup, site, kind, type, ((Long)args[args.length - 1]).longValue());
         // explicitCastArguments adapts the resolved handle to the site's exact type, which
         // setTarget requires.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         Object result = handle.asSpreader(Object[].class, args.length).invoke(args);
         return result;
      } catch (Throwable thrown) {
         // rethrow throws the original Throwable unchecked, so callers see the target's own
         // exception rather than a wrapper.
         throw rethrow(thrown);
      }
   }

   /**
    * The first target gathers all call arguments into an Object[] and passes them, after lookup,
    * site, kind and type, to the handle from bootstrapHandle2, matching the shape given by
    * bootstrapType2.
    */
   private static CallSite bootstrap2(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = bootstrapHandle2();
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle.asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, kind, type}), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
      }
   }

   /**
    * The generic cast lets a checked Throwable be thrown without being declared; the
    * RuntimeException return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 once through the bootstrap handle with type (int, long) String and reuses it; a
    * LinkageError raised while linking is stored in the cell and thrown again by get() on every
    * later call.
    */
   private static String decodeString0(int index, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", linkSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         return (String)target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Looks up Strings.bootstrap once with the (Lookup, String, MethodType) CallSite shape and
    * keeps it in cell 1; reflective failures are turned into the matching LinkageError by failure
    * and stored as well.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if(linked == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
            linked = CallSiteLinkage.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Must match the (int, long) String call made with invokeExact in the decode methods, because
    * site() rejects a call site whose target type differs.
    */
   private static MethodType linkSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as decodeString0 but on cell 2, so each decode method has its own call site.
    */
   private static String decodeString1(int index, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", linkSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         return (String)target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as decodeString0 but on cell 3.
    */
   private static String decodeString2(int index, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", linkSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         return (String)target.invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Keeps in cell 4 a static handle on this class with bootstrapType2's shape, which bootstrap2
    * wraps for each new site.
    */
   private static MethodHandle bootstrapHandle2() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(SettingToggle.class, "", bootstrapType2()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(4, (Object)null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType2() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds either a linked value or the error from linking it; cells 0, 2 and 3 hold decode call
    * sites, cell 1 the Strings bootstrap handle and cell 4 the handle bootstrap2 uses.
    */
   private static final class CallSiteLinkage {

      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;


      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first entry stored, so when two threads link the same cell at
         // once both return that one and a cell never changes after it is set.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            // A failed link is stored, so every read throws the same error again instead of
            // retrying.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap with (lookup, name, type) and accepts only a CallSite whose target type
       * equals the requested type; Errors pass through unchanged and any other throwable is
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap taking at least two parameters with Lookup first, then casts its
       * result to the Class given in arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object result = MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as it is; otherwise IllegalAccessException maps to
       * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       * NoSuchFieldError and anything else to IncompatibleClassChangeError, with the original's
       * cause, or the original itself, as the cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, for use inside this nested class.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
