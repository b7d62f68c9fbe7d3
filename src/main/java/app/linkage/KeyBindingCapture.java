/*
 * Runs a background thread that waits for up to three keyboard keys or mouse buttons, writes each
 * accepted press into the action's label, stores the collected codes on the action's binding, and
 * calls finishCapture one second later. The label texts come from seven stringSite helpers; each
 * links a CallSite once through a bootstrap handle, keeps it or the linkage error in
 * BootstrapLinkage.cells, and then invokes its target with a site id and a key id. The remaining
 * static helpers turn reference ids into classes, fields and methods by way of the cachedNames and
 * cachedValues slots, then into method handles. On its first call, a call site built by bootstrap
 * replaces its own target with such a handle, so later calls go straight to the resolved member.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

// Capture the next buttons pressed

class KeyBindingCapture extends Thread
{
  /**
   * Action whose label is rewritten during capture, whose binding receives the collected codes,
   * and which is told through finishCapture when capture ends.
   */
  final KeyAction action;
  
  /**
   * Reached only through the package-private constructor that also takes an AccessMarker.
   */
  private KeyBindingCapture(KeyAction action)
  {
    this.action = action;
  }
  
  /**
   * Polls LWJGL's keyboard and mouse event queues in a loop with no sleep, so the thread stays
   * busy until the loop breaks or the thread is interrupted.
   */
  @Override
  public void run()
  {
    // The module is used only for its allowMultiple setting, which decides whether capture stops
    // after the first accepted input.
    Client2 player = App.instance.getRegistry().getModule(Client2.class);

    // Overwrites whatever label the action had before any input is read.
    this.action.setLabel(stringSite0(2198, 342378437664079L));
    // The timestamps of the events pending at start act as baselines: an event counts as new only
    // when its timestamp differs, so an event already queued before capture started is never
    // taken.
    long keyNanoseconds = Keyboard.getEventNanoseconds();
    long mouseNanoseconds = Mouse.getEventNanoseconds();
    // Holds key codes and offset mouse button codes in press order, without duplicates; the loop
    // condition caps it at three entries.
    List<Integer> keys = new ArrayList<>();
    // Minus one means nothing has been pressed yet; once set, releasing that first key or button
    // ends capture.
    int firstKey = -1;
    int firstButton = -1;
    while(true)
    {
      // Thread.interrupted also clears the flag. Returning here skips both setKeyCodes and
      // finishCapture, so the binding keeps its earlier codes.
      if(Thread.interrupted())
      {
        return;
      }
      // && binds tighter than ||, so capture ends when the first key is up, the first button is
      // up, or three codes are held. Example: hold A, press B, release A gives the list [A, B].
      if(firstKey != -1 && !Keyboard.isKeyDown(firstKey) || firstButton != -1 && !Mouse.isButtonDown(firstButton) || keys.size() >= 3)
      {
        break;
      }
      // Accepts only a new, non-repeat press event; releases and auto-repeats take the else
      // branch, which advances the queue.
      if(keyNanoseconds != Keyboard.getEventNanoseconds() && !Keyboard.isRepeatEvent() && Keyboard.getEventKeyState()) 
      {
        keyNanoseconds = Keyboard.getEventNanoseconds();
        int key = Keyboard.getEventKey(); 
        // A repeated key skips the add without advancing the queue; on the next pass its timestamp
        // equals keyNanoseconds, so the else branch moves past it.
        if(keys.contains(key)) 
        {
          continue;
        }
        keys.add(Integer.valueOf(key));
        if(firstKey == -1) firstKey = key;
        // When the label already begins with the stringSite1 text, the key name is appended after
        // the stringSite2 text; otherwise the label is rebuilt from the stringSite3 text and the
        // key name.
        if(this.action.getLabel().startsWith(stringSite1(2199, 342378437664079L))) {
            this.action.setLabel(this.action.getLabel() + stringSite2(2200, 342378437664079L) + Keyboard.getKeyName(key));
        } else {
            this.action.setLabel(stringSite3(2201, 342378437664079L) + Keyboard.getKeyName(key));
        }
      
        // With allowMultiple on, the queue advances and collection goes on; with it off, control
        // falls through to the break at the end, so one key finishes capture.
        if (player.allowMultiple.getValue())
        {
          Keyboard.next();
          continue;
        }
      }
      else
      {
        // No new key press is pending, so the keyboard queue moves forward first and the mouse
        // queue is checked next.
        Keyboard.next();
        // While left shift is held, mouse events are not examined at all; shift can still be taken
        // as a key through the first branch.
        if(Keyboard.isKeyDown(Keyboard.KEY_LSHIFT))
        {
          continue;
        }
        // Accepts only a new press. Old events and releases advance the mouse queue and restart
        // the loop, which rechecks the end conditions.
        if(mouseNanoseconds == Mouse.getEventNanoseconds() || !Mouse.getEventButtonState())
        {
          Mouse.next();
          continue;
        }
        mouseNanoseconds = Mouse.getEventNanoseconds();
        if (this.action.getLabel().startsWith(stringSite4(2202, 342378437664079L))) 
        {
            // Buttons are shown 1-based: getEventButton 0 is written as 1.
            this.action.setLabel(this.action.getLabel() + stringSite5(2203, 342378437664079L) + (Mouse.getEventButton() + 1));
        } else {
            this.action.setLabel(stringSite6(2204, 342378437664079L) + (Mouse.getEventButton() + 1));
        }
        // mouse buttons are stored offset by -100 to keep them apart from key codes
        int buttonCode = -100 + Mouse.getEventButton();
        // Keeps the raw button index rather than the offset code, because the end test calls
        // Mouse.isButtonDown with it.
        if(firstButton == -1) firstButton = Mouse.getEventButton();
        // The label has already been extended above by the time a duplicate button is detected
        // here.
        if(keys.contains(buttonCode))
        {
          continue;
        }
        keys.add(Integer.valueOf(buttonCode));
        // Same rule as for keys: with allowMultiple off, one button press ends capture.
        if (player.allowMultiple.getValue())
        {
          Mouse.next();
          continue;
        }
      }
      // Reached only right after a code was added while allowMultiple was off.
      break;
    }
    // Every path to this line adds a code first, so keys holds at least one code here: each exit
    // either follows an add or needs firstKey or firstButton, which are set only alongside an
    // added code.
    KeyAction.bindingOf(this.action).setKeyCodes(keys);
    
    try
    {
      // An interrupt during this pause returns without finishCapture, though the codes are already
      // stored.
      Thread.sleep(1000L);
    }
    catch(InterruptedException e)
    {
      return;
    }
    this.action.finishCapture();
  }
  
  /**
   * The marker argument is ignored; it only makes this constructor distinct from the private one
   * it delegates to.
   */
  KeyBindingCapture(KeyAction action, AccessMarker marker)
  {
    this(action);
  }
  /**
   * Each of the five slots holds either a String that has not been resolved yet or the Class,
   * Field or Method it resolved to; resolved objects replace the String.
   */
  private static final Object[] cachedValues = new Object[5];
  /**
   * A non-null entry means the slot's text has already been transformed, so decodeIndex returns
   * straight away.
   */
  private static final String[] cachedNames = new String[5];
  // Maps a reference id to its cache slot, decoding the stored name on first use.
  private static int decodeIndex(long refId) {
    // The bits from 46 upward are the slot index; for example, an id of 1L << 46 selects slot 1.
    // An index of five or more throws ArrayIndexOutOfBoundsException.
    int ci = (int)(refId >>> 46);
    if (cachedNames[ci] != null) {
      return ci;
    } else {
      Object obj = cachedValues[ci];
      // A slot already holding a resolved object has nothing to transform, and its name entry
      // stays null.
      if (obj instanceof String) {
        int kl = 0;
        char[] ca = ((String)obj).toCharArray();

        // Bits 42 to 47 choose a shift from this table; a selector of 63 takes the default.
        switch ((int)(refId >>> 42 & 0x3FL)) {
            case 0:
                kl = 13;
                break;
            case 1:
                kl = 15;
                break;
            case 2:
                kl = 6;
                break;
            case 3:
                kl = 12;
                break;
            case 4:
                kl = 31;
                break;
            case 5:
                kl = 52;
                break;
            case 6:
                kl = 10;
                break;
            case 7:
                kl = 20;
                break;
            case 8:
                kl = 53;
                break;
            case 9:
                kl = 7;
                break;
            case 10:
                kl = 48;
                break;
            case 11:
                kl = 4;
                break;
            case 12:
                kl = 2;
                break;
            case 13:
                kl = 27;
                break;
            case 14:
                kl = 26;
                break;
            case 15:
                kl = 38;
                break;
            case 16:
                kl = 35;
                break;
            case 17:
                kl = 61;
                break;
            case 18:
                kl = 59;
                break;
            case 19:
                kl = 63;
                break;
            case 20:
                kl = 57;
                break;
            case 21:
                kl = 39;
                break;
            case 22:
                kl = 55;
                break;
            case 23:
                kl = 23;
                break;
            case 24:
                kl = 32;
                break;
            case 25:
                kl = 33;
                break;
            case 26:
                kl = 11;
                break;
            case 27:
                kl = 49;
                break;
            case 28:
                kl = 45;
                break;
            case 29:
                kl = 0;
                break;
            case 30:
                kl = 41;
                break;
            case 31:
                kl = 34;
                break;
            case 32:
                kl = 5;
                break;
            case 33:
                kl = 51;
                break;
            case 34:
                kl = 40;
                break;
            case 35:
                kl = 36;
                break;
            case 36:
                kl = 37;
                break;
            case 37:
                kl = 3;
                break;
            case 38:
                kl = 8;
                break;
            case 39:
                kl = 43;
                break;
            case 40:
                kl = 18;
                break;
            case 41:
                kl = 19;
                break;
            case 42:
                kl = 29;
                break;
            case 43:
                kl = 16;
                break;
            case 44:
                kl = 22;
                break;
            case 45:
                kl = 54;
                break;
            case 46:
                kl = 14;
                break;
            case 47:
                kl = 62;
                break;
            case 48:
                kl = 24;
                break;
            case 49:
                kl = 25;
                break;
            case 50:
                kl = 46;
                break;
            case 51:
                kl = 1;
                break;
            case 52:
                kl = 30;
                break;
            case 53:
                kl = 42;
                break;
            case 54:
                kl = 9;
                break;
            case 55:
                kl = 56;
                break;
            case 56:
                kl = 28;
                break;
            case 57:
                kl = 17;
                break;
            case 58:
                kl = 44;
                break;
            case 59:
                kl = 21;
                break;
            case 60:
                kl = 50;
                break;
            case 61:
                kl = 47;
                break;
            case 62:
                kl = 58;
                break;
            default:
                kl = 60;
        }          
        int[] ia = new int[6];
        
        // Splits the low 42 bits into six 7-bit groups, most significant first, and subtracts the
        // shift modulo 128. Example: a group of 5 with shift 13 gives -8, which wraps to 120.
        for(int i = 0; i < 6; i++)
        {
          int c = (int)(refId >>> 7 * (5 - i) & 127L);
          c -= kl;
          if(c < 0)
          {
            c += 128;
          }
          ia[i] = c;
        }
        
        // The shift variable is reused as the character count.
        kl = ca.length;
        
        for(int a = 0; a < kl; a++)
        {
          // The six values repeat across the characters; a zero value ends the loop, so later
          // characters stay unchanged. Example: if the third value is 0, only characters 0 and 1
          // are changed.
          int i = ia[a % ia.length];
          if(i == 0)
          {
            break;
          }
          ca[a] = (char)(ca[a] ^ i);
        }
        
        cachedNames[ci] = new String(ca);
      } 
      
      return ci;
    }
  }

  static {
    // Runs before any static helper here can read the slots.
    initCaches();
  }

  /**
   * Slots 0, 2, 3 and 4 start as text still to be resolved. Slot 1 starts as a resolved Class with
   * its name preset, so decodeIndex returns at once and resolveClass hands back Integer.TYPE
   * unchanged.
   */
  private static void initCaches() {
    cachedValues[0] = "";
    cachedValues[1] = Integer.TYPE;
    cachedNames[1] = "java/lang/Integer";
    cachedValues[2] = "";
    cachedValues[3] = "";
    cachedValues[4] = "";
  }

  /**
   * On the first call for a text slot, loads the class by its transformed name and stores the
   * Class in the slot; later calls return it from the cache. A load failure is rethrown as a
   * RuntimeException carrying the exception's text.
   */
  private static Class resolveClass(long refId) {
    int ci = decodeIndex(refId);
    Object obj = cachedValues[ci];
    Class result;
    Class klass;

    try {
      if (obj instanceof String) {
        klass = Class.forName(cachedNames[ci]);
        cachedValues[ci] = klass;
        result = klass;
        return result;
      }
    }
    catch (Exception e) {
       throw new RuntimeException(e.toString());
    }

    result = (Class)obj;
    return result;
  }

  /**
   * Searches only the class's own declared fields and needs both the name and the exact type to
   * match; returns null when none does.
   */
  private static Field findField(final Class clazz, final String name, final Class type) {
    Field[] fields = clazz.getDeclaredFields();
    Field field = null;

    for (int i = 0; i < fields.length; i++) {
      if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
        return field;
      }
    }

    return null;
  }

  /**
   * Depth-first over the interfaces and their superinterfaces, returning the first match;
   * superclasses are not visited here.
   */
  private static Field findFieldInHierarchy(final Class clazz, final String name, final Class type) {
    Field field = findField(clazz, name, type);
    if (field != null) {
      return field;
    }
    else {
      Class[] classes = clazz.getInterfaces();
      int ii = 0;

      if (classes != null) {
        for (ii = 0; ii < classes.length; ++ii) {
          field = findFieldInHierarchy(classes[ii], name, type);
          if (field != null) {
            break;
          }
        }
      }
      return field;
    }
  }

  /**
   * The transformed text has three parts split by character 8: the owner's reference id in base
   * 36, the field name, and the field type's id in base 36. For example, the part "1e" parses to 1
   * * 36 + 14 = 50.
   */
  private static Field resolveField(long refId){
    Field field = null;
    int ci = decodeIndex(refId);
    Object obj = cachedValues[ci];
    int ii = 0;
    Class klass;
    

    if (obj instanceof String) {
       String ref = (String)cachedNames[ci];
       ii = ref.indexOf(8);
       klass = resolveClass(Long.parseLong(ref.substring(0, ii), 36));
       int ip = ii + 1;
       ii = ref.indexOf(8, ip);
       String name = ref.substring(ip, ii);
       Class type = resolveClass(Long.parseLong(ref.substring(ip = ii + 1), 36));
       Class curClass = klass;

       // Checks each class's own fields, then its interfaces, then moves to the superclass.
       // Reaching java.lang.Object without a match throws, naming the owner, type and field.
       while(true) {
          if (null != (field = findField(curClass, name, type))) {
             cachedValues[ci] = field;
             return field;
          }

          Class[] classes;
          if (null != (classes = curClass.getInterfaces())) {
             for(ii = 0; ii < classes.length; ++ii) {
                if (null != (field = findFieldInHierarchy(classes[ii], name, type))) {
                   cachedValues[ci] = field;
                   return field;
                }
             }
          }
          
          if (curClass.getName().equals("java.lang.Object")) {
             StringBuffer msg = new StringBuffer();
             msg.append("NoSuchFieldException in ")
                .append(klass.getName())
                .append(' ')
                .append(type.getName())
                .append(' ')
                .append(name);
             throw new RuntimeException(msg.toString());
          }
          curClass = curClass.getSuperclass();
          // When getSuperclass gives null, as for an interface, the search goes on from the class
          // resolved from a fixed reference id.
          if (curClass == null) {
             curClass = resolveClass(265576654703898L);
          }
       }
    } 
    // Later calls return the Field cached in the slot.
    return (Field)obj;
 }

  
  /**
   * Like findField, but it also needs the return type and the exact parameter types; the labelled
   * continue drops a candidate at its first mismatched parameter.
   */
  private static Method findMethod(final Class clazz, final String name, final Class type, final int paramc, final Class[] paramv) {
    Method[] methods = clazz.getDeclaredMethods();
    Method method = null;

    label0:
    for(int i = 0; i < methods.length; ++i) {
       if ((method = methods[i]).getName().equals(name) && method.getReturnType() == type) {
          Class[] params = method.getParameterTypes();
          if (params.length == paramc) {
             for(int p = 0; p < paramc; ++p) {
                if (params[p] != paramv[p]) {
                   continue label0;
                }
             }

             return method;
          }
       }
    }
    return null;
 }

  
  /**
   * Recursive interface search with the same matching rules, returning the first method found.
   */
  private static Method findMethodInHierarchy(final Class clazz, final String name, final Class type, final int paramc, final Class[] paramv) {
    Method method = findMethod(clazz, name, type, paramc, paramv);
    if (null != method) {
       return method;
    } else {
       Class[] interfaces = clazz.getInterfaces();
       if (null != interfaces) {
          for(int i = 0; i < interfaces.length; ++i) {
             if (null != (method = findMethodInHierarchy(interfaces[i], name, type, paramc, paramv))) {
                return method;
             }
          }
       }

       return method;
    }
 }
  
  /**
   * The text starts with the owner id and the method name, followed by base-36 type ids that the
   * code below turns into parameter types and a return type.
   */
  private static Method resolveMethod(long refId){
    Method method = null;
    int ci = decodeIndex(refId);
    Object obj = cachedValues[ci];
    
    if(obj instanceof String) {
       
       String ref = (String)cachedNames[ci];
       int ip = ref.indexOf('\b');
       Class klass = resolveClass(Long.parseLong(ref.substring(0, ip), 36));
       
       int ii = ip + 1;
       ip = ref.indexOf('\b', ii);
       String name = ref.substring(ii, ip);
       
       // count the type entries after the name; the last one is the return type
       int paramc = -1;
       int scan = ip;
       do {
          ++paramc;
          ++scan;
       } while((scan = ref.indexOf('\b', scan)) > -1);

       // Every parsed type except the last goes into paramv; the last one parsed is kept in type
       // and used as the return type.
       Class[] paramv = new Class[paramc - 1];
       Class type = null;
       int oldIp = ip + 1;
       for(ii = 0; ii < paramc; ++ii) {
          ip = ref.indexOf('\b', oldIp);
          type = resolveClass(Long.parseLong(ref.substring(oldIp, ip), 36));
          if(ii < paramv.length) {
             paramv[ii] = type;
          }
          oldIp = ip + 1;
       }
       Class curClass = klass;

       // First pass: declared methods up the superclass chain to java.lang.Object, falling back to
       // the fixed-id class when the chain ends early.
       while(true) {
          if(null != (method = findMethod(curClass, name, type, paramv.length, paramv))) {
            cachedValues[ci] = method;
            return method;
          }

          if(curClass.getName().equals("java.lang.Object")) {
            break;
          }

          if(null == (curClass = curClass.getSuperclass())) {
             curClass = resolveClass(265576654703898L);
             continue;
          }
       }

       // Second pass: the interfaces of each class in the same chain, searched only after no class
       // declares the method.
       curClass = klass;
       while(true) {
          Class[] interfaces;
          if(null != (interfaces = curClass.getInterfaces())) {
             for(ii = 0; ii < interfaces.length; ++ii) {
                if(null != (method = findMethodInHierarchy(interfaces[ii], name, type, paramc - 1, paramv))) {
                   cachedValues[ci] = method;
                   return method;
                }
             }
          }
          if(curClass.getName().equals("java.lang.Object")) {
             break;
          }
          if(null == (curClass = curClass.getSuperclass())) {
             curClass = resolveClass(265576654703898L);
          }
       }
       
       // The message lists the owner, return type, name and parameter type names, separated by
       // commas.
       StringBuffer msg = new StringBuffer();
       msg.append("NoSuchMethodException in ")
       .append(klass.getName())
       .append(' ')
       .append(type.getName())
       .append(' ')
       .append(name)
       .append('(');
       
       int i = 0;
       while(i < paramv.length) {
          msg.append(paramv[i].getName());
          if (++i < paramv.length) {
             msg.append(", ");
          }
       }
       
       msg.append(')');
       throw new RuntimeException(msg.toString());
    } 
    
    return (Method)obj;
 }
  
  private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, long refId){
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      
      MethodHandle mh = null;
      try {
          if(kind != 'e' && kind != 'P' && kind != '\u00c0' && kind != '\u00f2') {
              method = resolveMethod(refId);
              Class owner = method.getDeclaringClass();
              String memberName = method.getName();
              MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
              if(kind == '\u00ed') {
                  mh = caller.findVirtual(owner, memberName, memberType);
              } else if(kind == '\u00c2') {
                  mh = caller.findStatic(owner, memberName, memberType);
              } else {
                  mh = caller.findSpecial(owner, memberName, memberType, caller.lookupClass());
              }
          } else {
              field = resolveField(refId);
              Class owner = field.getDeclaringClass();
              String memberName = field.getName();
              Class fieldType = field.getType();
              if(kind == 'e') {
                  mh = caller.findGetter(owner, memberName, fieldType);
              } else if(kind == 'P') {
                  mh = caller.findSetter(owner, memberName, fieldType);
              } else if(kind == '\u00c0') {
                  mh = caller.findStaticGetter(owner, memberName, fieldType);
              } else {
                  mh = caller.findStaticSetter(owner, memberName, fieldType);
              }
          }
          // Each call site passes its reference id as a trailing long that the member does not
          // take, so a dropped long is added at that position. Example: a static (int)String
          // method becomes (int,long)String.
          mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, Long.TYPE);
          
      } catch (Exception e) {
         // The message names the resolved field or method, or " null " if resolution itself
         // failed.
         StringBuilder msg = new StringBuilder();
         msg.append(e.getClass().getName())
            .append(" : ")
            .append((field != null? field.toString() : (method != null? method.toString() : " null ")))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(msg.toString());
      }
      
      return mh;
  }
  

  /**
   * Callback thru BootstapMethod
   */
  private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, Object[] args) {
    try {
      long refId = ((Long)args[args.length - 1]).longValue();
      MethodHandle mh = createHandle(caller, cs, name, type, refId);
      // explicitCastArguments adapts the handle's types to the site's exact type, which setTarget
      // requires.
      cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
      // Spreads the collected argument array back into separate arguments, including the trailing
      // id that the handle drops.
      return mh.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable thrown){
       throw rethrow(thrown);
    }
  }
  
  /**
   * The site's first target gathers all call arguments into one Object[] and calls the
   * invokeBootstrap handle with the caller, the site, the name and the type prepended.
   */
  private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type){
     MutableCallSite cs = new MutableCallSite(type);
     
     try {
        MethodHandle mh = invokeBootstrapHandle();
        // Example: for a site of type (int,long)String, the collector packs both arguments into an
        // Object[2].
        mh = mh.asCollector(Object[].class, type.parameterCount());
        mh = MethodHandles.insertArguments(mh, 0, new Object[]{caller, cs, name, type});
        mh = MethodHandles.explicitCastArguments(mh, type);
        cs.setTarget(mh);
        return cs;
     } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
         throw new RuntimeException(sb.toString(), e);
     }
  }

  /**
   * T is inferred as an unchecked type, so a checked throwable leaves without being declared or
   * wrapped; the return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }

  /**
   * Holds either a lazily built value or the LinkageError raised while building it. Cell 1 keeps
   * the bootstrap handle, cell 8 the invokeBootstrap handle, and cells 0 and 2 to 7 the call sites
   * of stringSite0 to stringSite6.
   */
  private static final class BootstrapLinkage {
       static final AtomicReferenceArray<KeyBindingCapture.BootstrapLinkage> cells;
       final Object value;
       final LinkageError error;

       BootstrapLinkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
       }

       static KeyBindingCapture.BootstrapLinkage keep(int cellId, Object value, LinkageError error) {
          // compareAndSet from null lets the first stored result win when threads race, and the
          // cell is read again so every caller gets that same winner.
          cells.compareAndSet(cellId, null, new KeyBindingCapture.BootstrapLinkage(value, error));
          return (KeyBindingCapture.BootstrapLinkage)cells.get(cellId);
       }

       /**
        * A stored error is thrown on every call, so a failed link fails the same way each time
        * instead of being retried.
        */
       Object get() throws LinkageError {
          if (this.error != null) {
             throw this.error;
          } else {
             return this.value;
          }
       }

       /**
        * args[2] is expected to be the MethodType; the returned site's target must have exactly
        * that type. Errors pass through unchanged and other throwables are wrapped in
        * BootstrapMethodError.
        */
       static Object site(MethodHandle bootstrap, Object... args) {
          try {
             CallSite cs = (CallSite)bootstrap.invokeWithArguments(args);
             if (null == cs) {
                throw new ClassCastException();
             } else {
                if (!cs.getTarget().type().equals(args[2])) {
                   throw new WrongMethodTypeException();
                }

                return cs;
             }
          } catch (Error error) {
             throw error;
          } catch (Throwable thrown) {
             throw new BootstrapMethodError(thrown);
          }
       }

       /**
        * Needs a bootstrap taking a Lookup first and at least two parameters; identity over the
        * class in args[2] casts the result to that class.
        */
       static Object constant(MethodHandle bootstrap, Object... args){
          try {
             MethodType type = bootstrap.type();
             if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
             }

             return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
          } catch (Error error) {
             throw error;
          } catch (Throwable thrown) {
             throw new BootstrapMethodError(thrown);
          }
       }

       /**
        * A LinkageError cause is returned as it is. Otherwise the exception type picks
        * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
        * IncompatibleClassChangeError as the default, and the cause chain is kept.
        */
       static LinkageError failure(ReflectiveOperationException re) {
          if (re.getCause() instanceof LinkageError) {
             return (LinkageError)re.getCause();
          } else {
             Object e = new IncompatibleClassChangeError(re.getMessage());
             if (re instanceof IllegalAccessException) {
                e = new IllegalAccessError(re.getMessage());
             }

             if (re instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(re.getMessage());
             }

             if (re instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(re.getMessage());
             }

             ((LinkageError)e).initCause(re.getCause() == null ? re : re.getCause());
             return (LinkageError)e;
          }
       }

       /**
        * Same unchecked rethrow as rethrow, used by the stringSite helpers.
        */
       static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          throw (T)thrown;
       }

       static {
          // One cell per lazily linked value, nine in all.
          cells = new AtomicReferenceArray(9);
       }
    }
  
    /**
     * The first call links a site through bootstrapHandle with this class's lookup and the type
     * (int,long)String, then stores it in cell 0. invokeExact requires the int and long arguments
     * and the String cast to match that type exactly.
     */
    private static String stringSite0(int siteId, long keyId) {
       KeyBindingCapture.BootstrapLinkage bsl = (KeyBindingCapture.BootstrapLinkage)BootstrapLinkage.cells.get(0);
       if (null == bsl) {
          try {
             bsl = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
          } catch (LinkageError error) {
             bsl = BootstrapLinkage.keep(0, (Object)null, error);
          }
       }

       try {
          return (String)((CallSite)bsl.get()).getTarget().invokeExact(siteId, keyId);
       } catch (Throwable thrown) {
          throw BootstrapLinkage.pass(thrown);
       }
    }

    /**
     * Finds the static bootstrap method on Strings with the standard (Lookup, String, MethodType)
     * to CallSite signature and keeps it in cell 1; a reflective failure is stored as a
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
       KeyBindingCapture.BootstrapLinkage bsl = (KeyBindingCapture.BootstrapLinkage)BootstrapLinkage.cells.get(1);
       if (null == bsl) {
          try {
             bsl = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), (LinkageError)null);
          } catch (ReflectiveOperationException error) {
             bsl = BootstrapLinkage.keep(1, (Object)null, BootstrapLinkage.failure(error));
          } catch (LinkageError error) {
             bsl = BootstrapLinkage.keep(1, (Object)null, error);
          }
       }

       return (MethodHandle)bsl.get();
    }

    private static MethodType bootstrapType() {
       return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The one type shared by all seven string sites: an int site id and a long key id, returning
     * String.
     */
    private static MethodType stringSiteType() {
       return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same linking pattern as stringSite0, using cell 2.
     */
    private static String stringSite1(int siteId, long keyId) {
       KeyBindingCapture.BootstrapLinkage bsl = (KeyBindingCapture.BootstrapLinkage)BootstrapLinkage.cells.get(2);
       if (null == bsl) {
          try {
             bsl = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
          } catch (LinkageError error) {
             bsl = BootstrapLinkage.keep(2, (Object)null, error);
          }
       }

       try {
          return (String)((CallSite)bsl.get()).getTarget().invokeExact(siteId, keyId);
       } catch (Throwable thrown) {
          throw BootstrapLinkage.pass(thrown);
       }
    }

    /**
     * Same pattern, using cell 3; its text is placed between an existing label and a key name.
     */
    private static String stringSite2(int siteId, long keyId) {
       KeyBindingCapture.BootstrapLinkage bsl = (KeyBindingCapture.BootstrapLinkage)BootstrapLinkage.cells.get(3);
       if (null == bsl) {
          try {
             bsl = BootstrapLinkage.keep(3, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
          } catch (LinkageError error) {
             bsl = BootstrapLinkage.keep(3, (Object)null, error);
          }
       }

       try {
          return (String)((CallSite)bsl.get()).getTarget().invokeExact(siteId, keyId);
       } catch (Throwable thrown) {
          throw BootstrapLinkage.pass(thrown);
       }
    }

    /**
     * Same pattern, using cell 4; it starts a fresh label before a key name.
     */
    private static String stringSite3(int siteId, long keyId) {
       KeyBindingCapture.BootstrapLinkage bsl = (KeyBindingCapture.BootstrapLinkage)BootstrapLinkage.cells.get(4);
       if (null == bsl) {
          try {
             bsl = BootstrapLinkage.keep(4, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
          } catch (LinkageError error) {
             bsl = BootstrapLinkage.keep(4, (Object)null, error);
          }
       }

       try {
          return (String)((CallSite)bsl.get()).getTarget().invokeExact(siteId, keyId);
       } catch (Throwable thrown) {
          throw BootstrapLinkage.pass(thrown);
       }
    }

    /**
     * Same pattern, using cell 5; its text is the prefix tested before mouse labels.
     */
    private static String stringSite4(int siteId, long keyId) {
       KeyBindingCapture.BootstrapLinkage bsl = (KeyBindingCapture.BootstrapLinkage)BootstrapLinkage.cells.get(5);
       if (null == bsl) {
          try {
             bsl = BootstrapLinkage.keep(5, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
          } catch (LinkageError error) {
             bsl = BootstrapLinkage.keep(5, (Object)null, error);
          }
       }

       try {
          return (String)((CallSite)bsl.get()).getTarget().invokeExact(siteId, keyId);
       } catch (Throwable thrown) {
          throw BootstrapLinkage.pass(thrown);
       }
    }

    /**
     * Same pattern, using cell 6; it separates the existing label from a button number.
     */
    private static String stringSite5(int siteId, long keyId) {
       KeyBindingCapture.BootstrapLinkage bsl = (KeyBindingCapture.BootstrapLinkage)BootstrapLinkage.cells.get(6);
       if (null == bsl) {
          try {
             bsl = BootstrapLinkage.keep(6, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
          } catch (LinkageError error) {
             bsl = BootstrapLinkage.keep(6, (Object)null, error);
          }
       }

       try {
          return (String)((CallSite)bsl.get()).getTarget().invokeExact(siteId, keyId);
       } catch (Throwable thrown) {
          throw BootstrapLinkage.pass(thrown);
       }
    }

    /**
     * Same pattern, using cell 7; it starts a fresh label before a button number.
     */
    private static String stringSite6(int siteId, long keyId) {
       KeyBindingCapture.BootstrapLinkage bsl = (KeyBindingCapture.BootstrapLinkage)BootstrapLinkage.cells.get(7);
       if (null == bsl) {
          try {
             bsl = BootstrapLinkage.keep(7, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
          } catch (LinkageError error) {
             bsl = BootstrapLinkage.keep(7, (Object)null, error);
          }
       }

       try {
          return (String)((CallSite)bsl.get()).getTarget().invokeExact(siteId, keyId);
       } catch (Throwable thrown) {
          throw BootstrapLinkage.pass(thrown);
       }
    }

    /**
     * Keeps in cell 8 a static handle on this class whose type matches invokeBootstrap's
     * signature; failures are cached the same way as in bootstrapHandle.
     */
    private static MethodHandle invokeBootstrapHandle() {
       KeyBindingCapture.BootstrapLinkage bsl = (KeyBindingCapture.BootstrapLinkage)BootstrapLinkage.cells.get(8);
       if (null == bsl) {
          try {
             bsl = BootstrapLinkage.keep(8, MethodHandles.lookup().findStatic(KeyBindingCapture.class, "", invokeBootstrapType()), (LinkageError)null);
          } catch (ReflectiveOperationException error) {
             bsl = BootstrapLinkage.keep(8, (Object)null, BootstrapLinkage.failure(error));
          } catch (LinkageError error) {
             bsl = BootstrapLinkage.keep(8, (Object)null, error);
          }
       }

       return (MethodHandle)bsl.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and the collected Object[] returning Object, in
     * the order bootstrap prepends them.
     */
    private static MethodType invokeBootstrapType() {
       return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }
  }
