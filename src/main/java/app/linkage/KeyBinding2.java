/*
 * Stores a key binding as an ordered list of key codes, where negative codes stand for mouse
 * buttons. It decides when the binding fires or is held, renders it as text, and moves it to and
 * from a Gson JSON array; subclasses supply onTrigger and getDescription. Some display text comes
 * from three helpers that each link a call site once and then call it with an int id and a long
 * key. The static half maps long keys to classes, fields and methods through two parallel
 * five-slot caches, and turns those members into method handles that bootstrap and linkAndInvoke
 * install on a MutableCallSite. LinkageCell keeps each lazily built handle or site, or the
 * LinkageError from building it, in one of five atomic slots.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

@SuppressWarnings("all")
public abstract class KeyBinding2 {

    /**
     * Display name of the last code given to setKeyCode; setKeyCodes and fromJson leave it
     * unchanged, so it can lag behind keyCodes.
     */
    private String keyName;
    /**
     * Order matters: index 0 is what getIndex reports, and getKeysText prints names in this order.
     * Copy-on-write lets iterators read a stable snapshot while another thread adds or clears.
     */
    private List<Integer> keyCodes = new CopyOnWriteArrayList();

    private static String[] stringCache = null;
    /**
     * Five slots indexed by the top bits of a key; each holds an encoded String until
     * resolveClass, resolveField or resolveMethod replaces it with the Class, Field or Method it
     * names.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Parallel to resolvedCache; slot i holds the decoded text of slot i once resolveString has
     * run for it, and a non-null entry short-circuits later decoding.
     */
    private static final String[] decodedCache = new String[5];

    static {
        // Runs after the field initializers above, which appear earlier in the text, so both cache
        // arrays exist when initCache fills them.
        initCache();
        if (getStringCache() != null) {
            setStringCache(new String[5]);
        }
    }

    /**
     * Called by triggerIfPressed when the binding's keys match; each subclass supplies the action.
     */
    public abstract void onTrigger();

    public List<Integer> getKeyCodes() {
        // Returns the live list, not a copy, so clearing or adding through it changes the binding
        // directly, as fromJson does.
        return keyCodes;
    }

    /**
     * Copies the given codes into the existing list rather than replacing it, so a reference
     * obtained from getKeyCodes stays live. For a Client2 instance, an empty result or one
     * containing 0 is replaced by the single code 54; the recursive call then sees a valid list
     * and stops after one level.
     */
    public void setKeyCodes(List<Integer> newKeyCodes) {
        keyCodes.clear();
        keyCodes.addAll(newKeyCodes);
        if ((this instanceof Client2) && !isValid()) {
            setKeyCodes(Collections.singletonList(54));
        }

    }

    /**
     * Called with the code of a key that was just pressed; returns true only if onTrigger ran. A
     * multi-code binding needs every code counted: the pressed code by equality, negative codes by
     * polling the mouse, and the rest by polling the keyboard. Example: codes [29, 46] with 46
     * pressed while 29 is held count 2 of 2 and fire.
     */
    public boolean triggerIfPressed(int pressedKeyCode) {
        boolean triggered = false;
        if (getKeyCodes().isEmpty()) {
            return false;
        } else {
            if (getKeyCodes().size() == 1) {
                // A one-code binding fires only when its code equals the pressed code, with no
                // device polling; contains boxes the int, so the check is by value.
                if (getKeyCodes().contains(pressedKeyCode)) {
                    onTrigger();
                    triggered = true;
                }
            } else {
                int pressedCount = 0;
                Iterator iterator = getKeyCodes().iterator();

                while (iterator.hasNext()) {
                    Integer keyCode = (Integer) iterator.next();
                    // A code equal to the just-pressed key counts without polling; duplicate
                    // entries each count, keeping the total aligned with size().
                    if (keyCode == pressedKeyCode) {
                        ++pressedCount;
                    } else if (keyCode < 0) {
                        // negative codes are mouse buttons
                        if (Mouse.isButtonDown('d' + keyCode)) {
                            // 'd' is char 100, so code -100 polls mouse button 0 and -99 polls
                            // button 1.
                            ++pressedCount;
                        }
                    } else if (Keyboard.isKeyDown(keyCode)) {
                        ++pressedCount;
                    }
                }

                // A code that is neither the pressed key nor currently down leaves the count
                // short, so nothing fires.
                if (pressedCount == getKeyCodes().size()) {
                    onTrigger();
                    triggered = true;
                }
            }

            return triggered;
        }
    }

    /**
     * Reports whether the binding is held right now, asking AccessCheck.isPressed about every
     * code, negative ones included; unlike triggerIfPressed it needs no event code. An empty list
     * is never down.
     */
    public boolean isDown() {
        int pressedCount = 0;
        if (getKeyCodes().isEmpty()) {
            return false;
        } else {
            if (getKeyCodes().size() == 1) {
                return AccessCheck.isPressed(getKeyCodes().get(0).intValue());
            } else {
                Iterator iterator = getKeyCodes().iterator();

                while (iterator.hasNext()) {
                    Integer keyCode = (Integer) iterator.next();
                    if (AccessCheck.isPressed(keyCode.intValue())) {
                        ++pressedCount;
                    }
                }
                // Every code, duplicates included, must be pressed; for [29, 46] with only 29 held
                // the count is 1 of 2 and the result is false.
                return pressedCount == getKeyCodes().size();
            }
        }
    }

    /**
     * Joins the names of all nonzero codes, in list order, with separator text. Zero codes are
     * skipped, but whether a separator follows is decided by list position, so [29, 0] yields the
     * name of 29 followed by one separator.
     */
    public String getKeysText() {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < keyCodes.size(); ++i) {
            int keyCode = keyCodes.get(i).intValue();
            if (keyCode != 0) {
                builder.append(keyNameOf(keyCode));
                if (i != keyCodes.size() - 1) {
                    // Fetched through separatorText for every gap; that helper links its call site
                    // only on its first call.
                    builder.append(separatorText(2208, 300472473309342L));
                }
            }
        }
        return builder.toString();
    }

    /**
     * A binding is valid when it has at least one code and none of them is 0; setKeyCodes uses
     * this to decide the Client2 fallback.
     */
    public boolean isValid() {
        boolean valid = !keyCodes.isEmpty();
        Iterator iterator = keyCodes.iterator();

        while (iterator.hasNext()) {
            Integer keyCode = (Integer) iterator.next();
            // One zero code makes the whole binding invalid, so the loop stops at the first one.
            if (keyCode.intValue() == 0) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    public String getKeyName() {
        return keyName;
    }

    // the first bound key code (negative for a mouse button), 0 when none
    public int getIndex() {
        return keyCodes.isEmpty() ? 0 : keyCodes.get(0);
    }

    /**
     * Nonnegative codes are named by LWJGL's Keyboard table. Negative codes become a prefix text
     * plus the integer 'e' + keyCode, which is 101 plus the code, so -100 appends the number 1.
     */
    public String keyNameOf(int keyCode) {
        return keyCode >= 0 ? Keyboard.getKeyName(keyCode) : mouseButtonText(2209, 300472473309342L) + ('e' + keyCode);
    }

    /**
     * Binds exactly one code and also refreshes keyName, which setKeyCodes does not do. For a
     * Client2 instance a 0 is replaced by 54 before both steps, so the name matches the stored
     * code.
     */
    public void setKeyCode(int keyCode) {
        if ((this instanceof Client2) && keyCode == 0) {
            keyCode = 54;
        }
        setKeyCodes(Collections.singletonList(keyCode));

        // Same sign split as keyNameOf, but the prefix comes from mouseButtonName, a call site
        // separate from the one keyNameOf uses.
        if (keyCode >= 0) {
            keyName = Keyboard.getKeyName(keyCode);
        } else {
            keyName = mouseButtonName(2210, 300472473309342L) + ('e' + keyCode);
        }

    }

    /**
     * Writes each code as a JSON number in list order, the same order fromJson reads back; a new
     * Gson is built for each element.
     */
    protected JsonArray keysToJson() {
        JsonArray array = new JsonArray();
        Iterator iterator = getKeyCodes().iterator();

        while (iterator.hasNext()) {
            Integer keyCode = (Integer) iterator.next();
            array.add(new Gson().toJsonTree(keyCode));
        }
        return array;
    }

    /**
     * Refills the live list from a JSON array and drops every 0. It bypasses setKeyCodes, so
     * neither the Client2 fallback nor keyName is applied. An element Gson cannot read as an int
     * throws midway, leaving the list cleared and only partly filled.
     */
    protected void fromJson(JsonArray jsonArray) {
        getKeyCodes().clear();
        Iterator iterator = jsonArray.iterator();

        while (iterator.hasNext()) {
            JsonElement element = (JsonElement) iterator.next();
            int keyCode = element.getAsInt();
            if (keyCode != 0) {
                getKeyCodes().add(keyCode);
            }
        }
    }

    public abstract String getDescription();

    public static void setStringCache(String[] cs) {
        stringCache = cs;
    }

    public static String[] getStringCache() {
        return stringCache;
    }

    // Decodes the cached string selected by the key and returns its cache index.
    private static int resolveString(long key) {
        // The key's top bits pick the slot. For a valid key this is 0 to 4; anything larger throws
        // ArrayIndexOutOfBoundsException on the next line.
        int hashIdx = (int) (key >>> 46);
        // A decoded entry is reused, so later calls for this slot skip decoding.
        if (decodedCache[hashIdx] != null) {
            return hashIdx;
        }
        Object encoded = resolvedCache[hashIdx];
        // Slots already turned into a Class, Field or Method, or preset to a non-String as slot 1
        // is, need no decoding.
        if (!(encoded instanceof String)) {
            return hashIdx;
        }
        int shift;
        // Six bits starting at bit 42 pick the shift subtracted from each mask group below;
        // discriminator 63 takes the default branch.
        int discriminator = (int) (key >>> 42 & 63L);
        switch (discriminator) {
        case 0:
            shift = 63;
            break;
        case 1:
            shift = 14;
            break;
        case 2:
            shift = 6;
            break;
        case 3:
            shift = 59;
            break;
        case 4:
            shift = 35;
            break;
        case 5:
            shift = 1;
            break;
        case 6:
            shift = 52;
            break;
        case 7:
            shift = 13;
            break;
        case 8:
            shift = 3;
            break;
        case 9:
            shift = 45;
            break;
        case 10:
            shift = 5;
            break;
        case 11:
            shift = 58;
            break;
        case 12:
            shift = 56;
            break;
        case 13:
            shift = 51;
            break;
        case 14:
            shift = 31;
            break;
        case 15:
            shift = 43;
            break;
        case 16:
            shift = 33;
            break;
        case 17:
            shift = 15;
            break;
        case 18:
            shift = 22;
            break;
        case 19:
            shift = 57;
            break;
        case 20:
            shift = 48;
            break;
        case 21:
            shift = 21;
            break;
        case 22:
            shift = 34;
            break;
        case 23:
            shift = 30;
            break;
        case 24:
            shift = 42;
            break;
        case 25:
            shift = 19;
            break;
        case 26:
            shift = 8;
            break;
        case 27:
            shift = 17;
            break;
        case 28:
            shift = 38;
            break;
        case 29:
            shift = 16;
            break;
        case 30:
            shift = 32;
            break;
        case 31:
            shift = 7;
            break;
        case 32:
            shift = 54;
            break;
        case 33:
            shift = 20;
            break;
        case 34:
            shift = 47;
            break;
        case 35:
            shift = 25;
            break;
        case 36:
            shift = 49;
            break;
        case 37:
            shift = 0;
            break;
        case 38:
            shift = 60;
            break;
        case 39:
            shift = 39;
            break;
        case 40:
            shift = 29;
            break;
        case 41:
            shift = 4;
            break;
        case 42:
            shift = 10;
            break;
        case 43:
            shift = 27;
            break;
        case 44:
            shift = 24;
            break;
        case 45:
            shift = 62;
            break;
        case 46:
            shift = 28;
            break;
        case 47:
            shift = 61;
            break;
        case 48:
            shift = 40;
            break;
        case 49:
            shift = 37;
            break;
        case 50:
            shift = 36;
            break;
        case 51:
            shift = 46;
            break;
        case 52:
            shift = 55;
            break;
        case 53:
            shift = 50;
            break;
        case 54:
            shift = 53;
            break;
        case 55:
            shift = 26;
            break;
        case 56:
            shift = 9;
            break;
        case 57:
            shift = 44;
            break;
        case 58:
            shift = 23;
            break;
        case 59:
            shift = 12;
            break;
        case 60:
            shift = 18;
            break;
        case 61:
            shift = 41;
            break;
        case 62:
            shift = 11;
            break;
        default:
            shift = 2;
            break;
        }

        int[] intChars = new int[6];

        for (int part = 0; part < 6; ++part) {
            // Part p reads 7 bits starting at bit 7*(5-p), so part 0 is bits 35 to 41 and part 5
            // is bits 0 to 6. Subtracting the shift wraps into 0 to 127: a group of 5 with shift
            // 14 gives -9, then 119.
            int number = (int) (key >>> 7 * (5 - part) & 127L) - shift;
            if (number < 0) {
                number += 128;
            }
            intChars[part] = number;
        }

        char[] chars = ((String) encoded).toCharArray();

        // Masks repeat every six chars, so char 6 reuses mask 0; the first zero mask ends the loop
        // and leaves the remaining chars unchanged.
        for (int i = 0; i < chars.length; ++i) {
            int intChar = intChars[i % intChars.length];
            if (intChar == 0) {
                break;
            }
            chars[i] ^= intChar;
        }

        // The encoded entry stays in resolvedCache; callers use whether it is still a String to
        // tell if the slot needs resolving further.
        decodedCache[hashIdx] = new String(chars);

        return hashIdx;
    }

    /**
     * Seeds the five slots. Slot 1 gets both a Class and its text, so resolveString returns at
     * once for it and resolveClass hands back int.class directly.
     */
    private static void initCache() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        decodedCache[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Resolves a key to a Class, loading it with Class.forName the first time and caching the
     * Class in place of the string. A load failure becomes a RuntimeException carrying only the
     * exception's text, not the exception as cause.
     */
    private static Class resolveClass(long key) {
        int index = resolveString(key);
        Object resolved = resolvedCache[index];

        try {
            if (resolved instanceof String) {
                resolved = Class.forName(decodedCache[index]);
                resolvedCache[index] = resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) resolved;
    }

    // Descriptor layout: owner key, name, type key, separated by char 8.
    private static Field resolveField(long key) {
        byte separator = 8;
        int index = resolveString(key);
        Object resolved = resolvedCache[index];
        if (resolved instanceof String) {
            String descriptor = decodedCache[index];
            int split = descriptor.indexOf(separator);
            // Owner and type are themselves keys written in base 36, so "1z" parses to 71; each is
            // resolved through resolveClass before the search.
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, split), 36));
            split++;
            int nameEnd = descriptor.indexOf(separator, split);
            String fieldName = descriptor.substring(split, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));

            // Searches the current class's own fields, then its interfaces depth first, then moves
            // to the superclass and repeats. The first field matching both name and exact type is
            // cached in place of the descriptor.
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    resolvedCache[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = findField(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            resolvedCache[index] = inherited;
                            return inherited;
                        }
                    }
                }

                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming the owner, the type and the field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                // When getSuperclass returns null, as it does for an interface owner, the walk
                // continues from the class resolved from a fixed key instead of failing.
                if (current == null) {
                    current = resolveClass(214589382284879L);
                }
            }
        }
        return (Field) resolved;
    }

    /**
     * Matches on exact name and identical field type, so a field of a subtype or wrapper type is
     * not found. Returns null when nothing declared in this class matches.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();
        Field found = null;

        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == fieldType) {
                found = field;
                break;
            }
        }
        return found;
    }

    /**
     * Checks the type's own fields, then recurses into each interface in declaration order,
     * returning the first hit or null.
     */
    private static Field findField(Class type, String name, Class fieldType) {
        Object found = null;
        found = findDeclaredField(type, name, fieldType);
        if (found != null) {
            return (Field) found;
        } else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    found = findField(interfaces[i], name, fieldType);
                    if (found != null) {
                        return (Field) found;
                    }
                }
            }
            return (Field) found;
        }
    }

    // Descriptor layout: owner key, name, parameter type keys, return type key, each followed by char 8.
    private static Method resolveMethod(long key) {
        byte separator = 8;
        int index = resolveString(key);
        Object resolved = resolvedCache[index];
        if (resolved instanceof String) {
            String descriptor = decodedCache[index];
            int split = descriptor.indexOf(separator);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, split), 36));
            split++;
            int nameEnd = descriptor.indexOf(separator, split);
            String methodName = descriptor.substring(split, nameEnd);
            // typeCount ends as the number of separators after the name, one per type key. For
            // owner O, name N, types P and R, each followed by a separator, the loop finds the
            // separators after P and R and yields 2.
            int typeCount = -1;
            int position = nameEnd;

            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(separator, position)) > -1);

            // All keys but the last are parameters, so at least one type key is required; with
            // none, paramCount would be -1 and the array allocation would throw.
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int start = nameEnd + 1;

            // the last type read is the return type
            for (int t = 0; t < typeCount; ++t) {
                int end = descriptor.indexOf(separator, start);
                // returnType takes each key in turn and keeps only the last; the earlier ones are
                // also copied into paramTypes.
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (t < paramCount) {
                    paramTypes[t] = returnType;
                }
                start = end + 1;
            }

            // First pass covers declared methods of the owner and each superclass up to
            // java.lang.Object, so a class method is found before any interface method with the
            // same signature.
            Class searched = owner;
            while (true) {
                Method method = findDeclaredMethod(searched, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolvedCache[index] = method;
                    return method;
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass, as for an interface owner, restarts the walk at the class of
                // a fixed key.
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(214589382284879L);
                    continue;
                }
            }

            // Second pass: for each class in the same chain, search its interfaces depth first
            // with findMethod.
            Class current = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolvedCache[index] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(214589382284879L);
                }
            }

            // With no match anywhere, the message lists owner, return type, name and the
            // comma-separated parameter types in parentheses.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(methodName).append('(');

            int param = 0;
            while (param < paramCount) {
                message.append(paramTypes[param].getName());
                if (++param < paramCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) resolved;
    }

    /**
     * Requires an exact name, an identical return type and identical parameter types in order; the
     * labeled continue drops a candidate at its first differing parameter. Only methods declared
     * by this type are seen.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount,
                                             Class[] paramTypes) {
        Method[] methods = type.getDeclaredMethods();
        Object found = null;

        outer:
        for (int i = 0; i < methods.length; ++i) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    for (int p = 0; p < paramCount; ++p) {
                        if (parameterTypes[p] != paramTypes[p]) {
                            continue outer;
                        }
                    }
                    found = method;
                    break;
                }
            }
        }

        return (Method) found;
    }

    /**
     * Same depth-first order as findField: the type's own methods, then each interface and its
     * superinterfaces.
     */
    private static Method findMethod(Class type, String name, Class returnType, int paramCount,
                                     Class[] paramTypes) {
        Object found = null;
        found = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (found != null) {
            return (Method) found;
        } else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    found = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (found != null) {
                        return (Method) found;
                    }
                }
            }
            return (Method) found;
        }
    }

    // The first char of the name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
                                              MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00f5' && kind != '\u00ed' && kind != '\u00c6' && kind != '\u00dc') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'K') {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (kind == '\u00ca') {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, lookup.lookupClass());
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00f5') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == '\u00ed') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == '\u00c6') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            }
            // the trailing long key argument is ignored by the target
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names whichever member was resolved, or " null " when resolution itself
            // failed.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on the first call through a site. The last argument is the long key; the handle
     * resolved from it, cast to the site type, becomes the site's target, so later calls go
     * straight to the member.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name,
                                        MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The current call is made here by spreading all args.length arguments, key included;
            // the dropped trailing long parameter absorbs the key.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The initial target binds lookup, site, name and type ahead of the invoker handle and
     * collects the call's own arguments into one Object[], giving the invokeType shape;
     * explicitCastArguments adapts it to the site type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable is rethrown
     * without being declared or wrapped. The return type lets callers write throw rethrow(x), so
     * the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell slot 0. The first call links a call site through bootstrapHandle with site type
     * (int, long)String; a LinkageError during linking is stored instead, so every later call
     * rethrows it without retrying.
     */
    private static String separatorText(int id, long key) {
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0,
                        LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's types to equal the site type exactly: id is int, key is
            // long, and the cast to String fixes the return type. Anything the target throws
            // passes through unwrapped.
            return (String) (((CallSite) cell.get()).getTarget().invokeExact(id, key));
        } catch (Throwable thrown) {
            throw LinkageCell.passThrow(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to Strings.bootstrap found with bootstrapType. A reflective failure
     * is turned by toError into the matching LinkageError and cached just like a success.
     */
    private static MethodHandle bootstrapHandle() {
        int index = 1;
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(index);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(index, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(index, null, LinkageCell.toError(e));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(index, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * The three leading parameters an invokedynamic bootstrap method receives, with no extra
     * static arguments.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    /**
     * Same pattern as separatorText, on slot 2; keyNameOf uses its result as the prefix for mouse
     * codes.
     */
    private static String mouseButtonText(int id, long key) {
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2,
                        LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }

        try {
            return (String) (((CallSite) cell.get()).getTarget().invokeExact(id, key));
        } catch (Throwable thrown) {
            throw LinkageCell.passThrow(thrown);
        }
    }

    /**
     * Same pattern on slot 3; setKeyCode uses it to build keyName for mouse codes.
     */
    private static String mouseButtonName(int id, long key) {
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3,
                        LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }

        try {
            return (String) (((CallSite) cell.get()).getTarget().invokeExact(id, key));
        } catch (Throwable thrown) {
            throw LinkageCell.passThrow(thrown);
        }
    }

    /**
     * Slot 4 caches a static handle on this class with the invokeType shape, which bootstrap binds
     * as each new site's initial target.
     */
    private static MethodHandle invokerHandle() {
        int index = 4;
        LinkageCell cell = (LinkageCell) LinkageCell.cells.get(index);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(index, MethodHandles.lookup().findStatic(KeyBinding2.class, "", invokeType()),
                        null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(index, null, LinkageCell.toError(e));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(index, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * bootstrap binds the lookup, site, name and type; the trailing Object[] receives the call's
     * own arguments.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, MutableCallSite.class,
                String.class, MethodType.class, Object[].class});
    }

    /**
     * Holds either a linked value or the LinkageError from trying, in one of five shared slots;
     * indexes 0 to 4 are each used by exactly one helper above.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object cellValue, LinkageError cellError) {
            this.value = cellValue;
            this.error = cellError;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race, the first cell wins,
         * every caller returns it, and the losers' values are discarded.
         */
        static LinkageCell keep(int index, Object cellValue, LinkageError cellError) {
            cells.compareAndSet(index, null, new LinkageCell(cellValue, cellError));
            return (LinkageCell) cells.get(index);
        }

        /**
         * A cell that recorded an error throws it on every read, so a failed link fails each later
         * use of that slot.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in args[2]. Errors pass through; any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object outc = bootstrap.invokeWithArguments(args);
                if (!(outc instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) outc).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return outc;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup, then passes
         * its result through an identity handle of the class in args[2], which casts the result to
         * that class.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the error starts as
         * IncompatibleClassChangeError and later checks replace it: IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, and
         * NoSuchFieldException gives NoSuchFieldError.
         */
        static LinkageError toError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                // The new error's cause is the original's cause if it has one, else the exception
                // itself.
                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as rethrow, used by the string helpers when their call-site
         * targets throw.
         */
        static <T extends Throwable> RuntimeException passThrow(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
