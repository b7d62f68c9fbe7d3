/*
 * Draws and toggles a checkbox row bound to a NamePair option, and obtains its label strings
 * through lazily linked call sites. The constructor adds this widget, a small box label carrying a
 * CommitListener, and a spacer to the host, in that order. draw paints either the option's name or
 * a prefixed alias beside a square that is filled and given an icon when checked; toggle flips the
 * flag and writes it to the option. Each string helper builds its CallSite on first use, keeps it
 * in a CallSiteCell slot, and then invokes it with an int and a long. The static tables resolved
 * and names pair encoded entries with their decoded text and with the classes, fields or methods
 * resolved from them, which are filled in on first use.
 */
package app.linkage;

import java.awt.Insets;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CheckBoxWidget extends LabelPanel implements Toggleable3 {

    /**
     * Set to true by the constructor; toggle copies every new value into option through
     * setEnabled.
     */
    private boolean checked;
    private NamePair option;

    /**
     * The host receives three children in a fixed order: this row, the clickable box label, and
     * the spacer.
     */
    public CheckBoxWidget(Container host, NamePair nameSource) {
        super("", true);
        checked = true;
        option = nameSource;
        setLayout(new GridLayout(2.0, 10.0, 1, 1, new Insets(0, 0, 0, 0)));
        setHeight(12.0);
        setParent(host);
        addListener(new WidgetListener(this));
        // The first call here links CallSiteCell slot 0; later calls reuse the stored call site.
        LabelPanel label = new LabelPanel(decodeFirst(1848, 350366034608136L), true);
        label.setHeight(12.0);
        label.setWidth(12.0);
        label.addListener(new CommitListener(this, nameSource));
        host.addChild(this);
        host.addChild(label);
        TextLabel2 spacer = new TextLabel2("", Font2.DEFAULT, 1.0);
        spacer.setHeight(2.0);
        host.addChild(spacer);
    }

    @Override
    public void draw(boolean hud) {
        super.draw(hud);
        String s = this.option.getName();
        // The alias is shown only while the option's name differs from its default and the pointer
        // is off the row, so hovering reveals the current name. For example, with default "A",
        // name "B" and the pointer away, the prefix plus the alias is drawn; on hover, "B" is
        // drawn.
        if (!this.option.getDefaultName().equals(this.option.getName()) && !this.isMouseOver()) {
            s = decodeSecond(1849, 350366034608136L) + this.option.getAlias();
        }
        // Text starts 12 units right of the row origin, past the box that spans offsets 2 to 10.
        App.instance.getFontRenderer().drawString(s, this.getX() + 12.0, this.getY() + 3.0, -1);
        // The background square is painted first so that the checked fill below covers it exactly,
        // with the same 2..10 bounds.
        RectRenderer.drawRect(this.getX() + 2.0, this.getY() + 2.0, this.getX() + 10.0, this.getY() + 10.0, -16777216);
        if (this.checked) {
            // When checked, the same square is repainted in the accent colour and an 8x8 icon is
            // drawn at its corner.
            RectRenderer.drawRect(this.getX() + 2.0, this.getY() + 2.0, this.getX() + 10.0, this.getY() + 10.0, ColorUtil.getAccentColor());
            IconRenderer.drawIcon(App.instance.getChat().colorSetting.getColor(), (float)this.getX() + 2.0f, (float)this.getY() + 2.0f, decodeThird(1850, 350366034608136L), 8.0f, 8.0f, false);
        }
    }

    @Override
    public void toggle() {
        // The flag is flipped before it is written, so the option receives the new state, not the
        // old one.
        this.checked = !this.checked;
        this.option.setEnabled(this.checked);
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void setChecked(boolean b) {
    }

    /**
     * Returns the current name even when draw is showing the alias instead.
     */
    public String getLabelText() {
        return option.getName();
    }

    // Decodes the table entry selected by the key once and caches the result in names.
    private static int decodeString2(long key) {
		// The top 18 bits pick the table slot, so valid keys must give an index below the table
		// size of 5.
		int index = (int)(key >>> 46);
		if(names[index] == null){
			Object entry = resolved[index];
			int shift;
			if(entry instanceof String){
				// Bits 42 to 47 select one of 64 shift amounts that are subtracted from each key
				// byte below.
				switch((int)(key >>> 42 & 63L)){
				case 0: // '\0'
					shift = 42;
					break;
				case 1: // '\001'
					shift = 61;
					break;
				case 2: // '\002'
					shift = 4;
					break;
				case 3: // '\003'
					shift = 19;
					break;
				case 4: // '\004'
					shift = 32;
					break;
				case 5: // '\005'
					shift = 55;
					break;
				case 6: // '\006'
					shift = 63;
					break;
				case 7: // '\007'
					shift = 41;
					break;
				case 8: // '\b'
					shift = 10;
					break;
				case 9: // '\t'
					shift = 27;
					break;
				case 10: // '\n'
					shift = 31;
					break;
				case 11: // '\013'
					shift = 62;
					break;
				case 12: // '\f'
					shift = 45;
					break;
				case 13: // '\r'
					shift = 6;
					break;
				case 14: // '\016'
					shift = 25;
					break;
				case 15: // '\017'
					shift = 48;
					break;
				case 16: // '\020'
					shift = 16;
					break;
				case 17: // '\021'
					shift = 36;
					break;
				case 18: // '\022'
					shift = 23;
					break;
				case 19: // '\023'
					shift = 30;
					break;
				case 20: // '\024'
					shift = 17;
					break;
				case 21: // '\025'
					shift = 54;
					break;
				case 22: // '\026'
					shift = 56;
					break;
				case 23: // '\027'
					shift = 5;
					break;
				case 24: // '\030'
					shift = 58;
					break;
				case 25: // '\031'
					shift = 20;
					break;
				case 26: // '\032'
					shift = 57;
					break;
				case 27: // '\033'
					shift = 15;
					break;
				case 28: // '\034'
					shift = 33;
					break;
				case 29: // '\035'
					shift = 40;
					break;
				case 30: // '\036'
					shift = 43;
					break;
				case 31: // '\037'
					shift = 37;
					break;
				case 32: // ' '
					shift = 9;
					break;
				case 33: // '!'
					shift = 14;
					break;
				case 34: // '"'
					shift = 1;
					break;
				case 35: // '#'
					shift = 0;
					break;
				case 36: // '$'
					shift = 13;
					break;
				case 37: // '%'
					shift = 47;
					break;
				case 38: // '&'
					shift = 24;
					break;
				case 39: // '\''
					shift = 38;
					break;
				case 40: // '('
					shift = 35;
					break;
				case 41: // ')'
					shift = 8;
					break;
				case 42: // '*'
					shift = 53;
					break;
				case 43: // '+'
					shift = 46;
					break;
				case 44: // ','
					shift = 52;
					break;
				case 45: // '-'
					shift = 50;
					break;
				case 46: // '.'
					shift = 44;
					break;
				case 47: // '/'
					shift = 29;
					break;
				case 48: // '0'
					shift = 21;
					break;
				case 49: // '1'
					shift = 3;
					break;
				case 50: // '2'
					shift = 26;
					break;
				case 51: // '3'
					shift = 39;
					break;
				case 52: // '4'
					shift = 7;
					break;
				case 53: // '5'
					shift = 18;
					break;
				case 54: // '6'
					shift = 11;
					break;
				case 55: // '7'
					shift = 59;
					break;
				case 56: // '8'
					shift = 2;
					break;
				case 57: // '9'
					shift = 12;
					break;
				case 58: // ':'
					shift = 51;
					break;
				case 59: // ';'
					shift = 22;
					break;
				case 60: // '<'
					shift = 28;
					break;
				case 61: // '='
					shift = 60;
					break;
				case 62: // '>'
					shift = 49;
					break;
				default:
					shift = 34;
					break;
				}
				int keyBytes[] = new int[6];
				for(int k = 0; k < 6; k++){
					// Each of six 7-bit fields in the low 42 bits, minus the shift, is wrapped
					// into 0..127; for example, a field of 10 with shift 42 gives -32, which
					// becomes 96.
					int value = (int)(key >>> 7 * (5 - k) & 127L) - shift;
					if(value < 0)
						value += 128;
					keyBytes[k] = value;
				}

				char chars[] = ((String)entry).toCharArray();
				for(int k = 0; k < chars.length; k++){
					// Masks repeat every six characters; a zero mask stops the XOR, leaving the
					// remaining characters as stored.
					int mask = keyBytes[k % keyBytes.length];
					if(mask == 0)
						break;
					chars[k] ^= mask;
				}

				// The result is cached, so later calls with the same index skip decoding; entries
				// that are no longer Strings leave names unchanged.
				names[index] = new String(chars);
			}
		}
		// The index is returned even when no decoding happened, so callers read names or resolved
		// themselves.
		return index;
    }

    /**
     * Slot 1 is pre-resolved to int.class with its name already set, so resolveClass2 returns it
     * without loading anything.
     */
    private static void initTables(){
		Object[] table = resolved;
		table[0] = "";
		table[1] = int.class;
		names[1] = "java/lang/Integer";
		table[2] = "";
		table[3] = "";
		table[4] = "";
    }

    /**
     * Loads the class by its decoded name and replaces the table entry with the Class, so the next
     * call returns it directly; any failure becomes a RuntimeException carrying only the message
     * text.
     */
    private static Class resolveClass2(long key){
		Class type;
		int index = decodeString2(key);
		Object entry = resolved[index];
		try{
			if(entry instanceof String){
				type = Class.forName(names[index]);
				resolved[index] = type;
				return type;
			}
		}
		catch(Exception exception){
			throw new RuntimeException(exception.toString());
		}
		type = (Class)entry;
		return type;
    }

    /**
     * Matches the exact name and the identical type among the fields of one class only, ignoring
     * inherited ones; returns null when there is no match.
     */
    private static Field findField2(Class owner, String name, Class fieldType){
		Field fields[] = owner.getDeclaredFields();
		for(int i = 0; i < fields.length; i++){
			Field field = fields[i];
			if(field.getName().equals(name) && field.getType() == fieldType)
				return field;
		}
		return null;
    }

    /**
     * Searches the given type first, then each superinterface depth-first, in declaration order.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class fieldType){
		Field field = findField2(owner, name, fieldType);
		if(field != null)
			return field;
		Class interfaces[] = owner.getInterfaces();
		if(interfaces != null){
			for(int i = 0; i < interfaces.length; i++){
				field = findFieldInHierarchy(interfaces[i], name, fieldType);
				if(field != null)
					return field;
			}

		}
		return null;
    }

    // Entries are "<owner key>\b<name>\b<type key>", keys in base 36.
    private static Field resolveField2(long key){
		int index = decodeString2(key);
		Object entry = resolved[index];
		if(entry instanceof String){
			String s = names[index];
			int start = s.indexOf('\b');
			// Keys are parsed in base 36; for example, "1z" gives 1*36+35 = 71.
			Class owner = resolveClass2(Long.parseLong(s.substring(0, start), 36));
			start++;
			int end = s.indexOf('\b', start);
			String name = s.substring(start, end);
			end++;
			Class fieldType = resolveClass2(Long.parseLong(s.substring(end), 36));
			Class current = owner;
			// At each level, the class's own fields are checked before its interfaces, then the
			// search moves to the superclass; it fails once java.lang.Object has been searched.
			while(true){
				Field field = findField2(current, name, fieldType);
				if(field != null){
					resolved[index] = field;
					return field;
				}
				Class interfaces[] = current.getInterfaces();
				if(interfaces != null)
					for(int i = 0; i < interfaces.length; i++){
						Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
						if(inherited != null){
							resolved[index] = inherited;
							return inherited;
						}
					}
				if(current.getName().equals("java.lang.Object")){
					StringBuffer stringbuffer = new StringBuffer();
					stringbuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
					throw new RuntimeException(stringbuffer.toString());
				}
				// When there is no superclass, as for an interface, the walk continues from the
				// class resolved from this fixed key.
				if((current = current.getSuperclass()) == null)
					current = resolveClass2(238113762145345L);
			}
		} else {
			return (Field)entry;
		}
    }

    /**
     * A method is returned only when its name, return type, parameter count and every parameter
     * class match exactly.
     */
    private static Method findMethod2(Class owner, String name, Class returnType, int count, Class parameters[]){
		Method methods[] = owner.getDeclaredMethods();
		for(int j = 0; j < methods.length; j++){
			Method method = methods[j];
			if(!method.getName().equals(name) || method.getReturnType() != returnType)
				continue;
			Class parameterTypes[] = method.getParameterTypes();
			if(parameterTypes.length != count)
				continue;
			// k counts the length of the matching parameter prefix; it reaches count only if all
			// match, and a count of 0 matches at once.
			int k = 0;
			do{
				if(k >= count)
					break;
				if(parameterTypes[k] != parameters[k])
					break;
				k++;
			} while(true);
			if(k == count)
				return method;
		}

		return null;
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int count, Class parameters[]){
		Method method = findMethod2(owner, name, returnType, count, parameters);
		if(method != null)
			return method;
		Class interfaces[] = owner.getInterfaces();
		if(interfaces != null){
			for(int j = 0; j < interfaces.length; j++){
				method = findMethodInHierarchy(interfaces[j], name, returnType, count, parameters);
				if(method != null)
					return method;
			}

		}
		return null;
    }

    // Entries are "<owner key>\b<name>\b<parameter keys>\b...<return key>\b", keys in base 36.
    private static Method resolveMethod2(long key){
		int index = decodeString2(key);
		Object entry = resolved[index];
		if(entry instanceof String){
			String s = names[index];
			int start = s.indexOf('\b');
			Class owner = resolveClass2(Long.parseLong(s.substring(0, start), 36));
			start++;
			int nameEnd = s.indexOf('\b', start);
			String name = s.substring(start, nameEnd);
			// Counts the separators after the name, which is one per type key; for "o\bn\bp\br\b"
			// the loop gives 2, meaning one parameter p and the return type r.
			int typeCount = -1;
			int position = nameEnd;
			do{
				typeCount++;
				position++;
			} while((position = s.indexOf('\b', position)) > -1);
			int parameterCount;
			Class parameters[] = new Class[parameterCount = typeCount - 1];
			Class returnType = null;
			int typeStart = nameEnd + 1;
			for(int t = 0; t < typeCount; t++){
				int typeEnd = s.indexOf('\b', typeStart);
				// Each parsed class overwrites returnType, so after the loop it holds the last
				// key, while the earlier ones fill parameters.
				returnType = resolveClass2(Long.parseLong(s.substring(typeStart, typeEnd), 36));
				if(t < parameterCount)
					parameters[t] = returnType;
				typeStart = typeEnd + 1;
			}

			Class current = owner;
			// The first pass walks only the superclass chain, so methods declared in classes take
			// precedence over interface methods found in the second pass.
			while(true){
				Method method = findMethod2(current, name, returnType, parameterCount, parameters);
				if(method != null){
					resolved[index] = method;
					return method;
				}
				if(current.getName().equals("java.lang.Object"))
					break;
				if((current = current.getSuperclass()) == null){
					current = resolveClass2(238113762145345L);
					continue;
				}
			}
			// The second pass searches the interfaces of each class in the chain, from owner up to
			// Object.
			current = owner;
			do{
				Class interfaces[];
				if((interfaces = current.getInterfaces()) != null)
					for(int t = 0; t < interfaces.length; t++){
						Method inherited = findMethodInHierarchy(interfaces[t], name, returnType, parameterCount, parameters);
						if(inherited != null){
							resolved[index] = inherited;
							return inherited;
						}
					}
				if(current.getName().equals("java.lang.Object"))
					break;
				if((current = current.getSuperclass()) == null)
					current = resolveClass2(238113762145345L);
			} while(true);
			// Reached only when both passes fail; the message lists the owner, return type, name
			// and parameter class names.
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			for(int t = 0; t < parameterCount; t++){
				stringbuffer.append(parameters[t].getName());
				if(t + 1 < parameterCount)
					stringbuffer.append(", ");
			}

			stringbuffer.append(')');
			throw new RuntimeException(stringbuffer.toString());
		} else {
			return (Method)entry;
		}
    }

    /**
     * The first character of s selects how the handle is obtained: four characters give field
     * getters and setters (instance or static), 'µ' gives a virtual call, '¢' a static call, and
     * any other character a special call bound to the lookup class.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutablecallsite, String s, MethodType methodtype, long l){
		char c = s.charAt(0);
		Field field = null;
		Method method = null;
		try{
			int count = methodtype.parameterCount();
			MethodHandle handle;
			Class owner;
			if(c == 'ù' || c == 'ä' || c == 'o' || c == 'k'){
				field = resolveField2(l);
				owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				if(c == 'ù')
					handle = lookup.findGetter(owner, fieldName, fieldType);
				else
				if(c == 'ä')
					handle = lookup.findSetter(owner, fieldName, fieldType);
				else
				if(c == 'o')
					handle = lookup.findStaticGetter(owner, fieldName, fieldType);
				else
					handle = lookup.findStaticSetter(owner, fieldName, fieldType);
			} else {
				method = resolveMethod2(l);
				owner = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if(c == 'µ')
					handle = lookup.findVirtual(owner, methodName, targetType);
				else
				if(c == '¢')
					handle = lookup.findStatic(owner, methodName, targetType);
				else
					handle = lookup.findSpecial(owner, methodName, targetType, lookup.lookupClass());
			}
			// Adds an ignored long parameter at the last position, so the handle accepts the
			// trailing key that every call passes.
			MethodHandle methodhandle = MethodHandles.dropArguments(handle, count - 1, long.class);
			return methodhandle;
		}
		catch(Exception exception){
			StringBuilder stringbuilder = new StringBuilder();
			// The message names whichever member was resolved before the failure, or " null " if
			// none was.
			stringbuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exception.toString());
			throw new RuntimeException(stringbuilder.toString());
		}
    }

    /**
     * The last argument is the long key; the built handle becomes the call site's target, so later
     * calls skip this method, and the current call is completed by spreading the arguments into
     * that handle.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutablecallsite, String s, MethodType methodtype, Object arguments[]){
		try{
			long l = ((Long)arguments[arguments.length - 1]).longValue();
			MethodHandle methodhandle = createHandle(lookup, mutablecallsite, s, methodtype, l);
			mutablecallsite.setTarget(MethodHandles.explicitCastArguments(methodhandle, methodtype));
			Object result = methodhandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
			return result;
		}
		catch(Throwable throwable){
			// Rethrows the original throwable unchanged instead of wrapping it.
			throw rethrow$(throwable);
		}
    }

    /**
     * The initial target collects all call arguments into an Object[] after binding lookup, the
     * site, s and the type in front, then casts this to the call site's type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String s, MethodType methodtype){
		MutableCallSite mutablecallsite = new MutableCallSite(methodtype);
		try{
			MethodHandle methodhandle = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, methodtype.parameterCount()), 0, lookup, mutablecallsite, s, methodtype);
			mutablecallsite.setTarget(MethodHandles.explicitCastArguments(methodhandle, methodtype));
			return mutablecallsite;
		}
		catch(Exception exception){
			throw new RuntimeException((new StringBuilder()).append("").append(" : ").append(s).append(" : ").append(methodtype.toString()).toString(), exception);
		}
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
		throw (T)throwable;
    }

    private static String decodeFirst(int i, long l){
		CallSiteCell cell = CallSiteCell.cells.get(0);
		if(cell == null){
			try{
				// Links the call site with the (int, long) to String type; a LinkageError is
				// stored instead, so every later call rethrows it.
				cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch(LinkageError error){
				cell = CallSiteCell.keep(0, null, error);
			}
		}

		try{
			// invokeExact requires the target type to be exactly (int, long) to String, which
			// CallSiteCell.site checks when linking.
			return (String)((CallSite)cell.get()).getTarget().invokeExact(i, l);
		}
		catch(Throwable throwable){
			throw CallSiteCell.pass(throwable);
		}
    }

    private static MethodHandle bootstrapHandle(){
		// Slot 1 holds a handle to Strings.bootstrap with the Lookup, String, MethodType to
		// CallSite signature; reflective failures are converted to LinkageErrors and kept.
		CallSiteCell cell = CallSiteCell.cells.get(1);
		if(cell == null){
			try{
				cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
			}
			catch(ReflectiveOperationException reflectiveoperationexception){
				cell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveoperationexception));
			}
			catch(LinkageError error){
				cell = CallSiteCell.keep(1, null, error);
			}
		}

		return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType(){
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType(){
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSecond(int i, long l){
		// Same linking as decodeFirst, but in its own slot 2, so each helper owns a separate call
		// site.
		CallSiteCell cell = CallSiteCell.cells.get(2);
		if(cell == null){
			try{
				cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch(LinkageError error){
				cell = CallSiteCell.keep(2, null, error);
			}
		}

		try{
			return (String)((CallSite)cell.get()).getTarget().invokeExact(i, l);
		}
		catch(Throwable throwable){
			throw CallSiteCell.pass(throwable);
		}
    }

    private static String decodeThird(int i, long l){
		// Same linking as decodeFirst, using slot 3.
		CallSiteCell cell = CallSiteCell.cells.get(3);
		if(cell == null){
			try{
				cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			}
			catch(LinkageError error){
				cell = CallSiteCell.keep(3, null, error);
			}
		}

		try{
			return (String)((CallSite)cell.get()).getTarget().invokeExact(i, l);
		}
		catch(Throwable throwable){
			throw CallSiteCell.pass(throwable);
		}
    }

    private static MethodHandle invokeBootstrapHandle(){
		// Slot 4 caches the handle that bootstrapCallSite binds as the first target of each new
		// site.
		CallSiteCell cell = CallSiteCell.cells.get(4);
		if(cell == null){
			try{
				cell = CallSiteCell.keep(4, MethodHandles.lookup().findStatic(CheckBoxWidget.class, "", invokeBootstrapType()), null);
			}
			catch(ReflectiveOperationException reflectiveoperationexception){
				cell = CallSiteCell.keep(4, null, CallSiteCell.failure(reflectiveoperationexception));
			}
			catch(LinkageError error){
				cell = CallSiteCell.keep(4, null, error);
			}
		}

		return (MethodHandle)cell.get();
    }

    private static MethodType invokeBootstrapType(){
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
    }

    // Encoded entries and their resolved classes, fields and methods; names holds the decoded strings.
    private static final Object resolved[];
    private static final String names[];

    static{
		// Both tables have five slots, matching the indices set up in initTables.
		resolved = new Object[5];
		names = new String[5];
		initTables();
    }

	/**
	 * Holds the outcome of one lazy lookup: either a value or the LinkageError to rethrow on each
	 * access.
	 */
	private static final class CallSiteCell {

		final Object value;
		final LinkageError error;

		/**
		 * Slots are 0 for decodeFirst, 1 for bootstrapHandle, 2 for decodeSecond, 3 for
		 * decodeThird and 4 for invokeBootstrapHandle.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);

		CallSiteCell(Object value, LinkageError error){
			this.value = value;
			this.error = error;
		}

		/**
		 * The first writer wins through compareAndSet; concurrent callers all get the stored cell,
		 * even if their own result was discarded.
		 */
		static CallSiteCell keep(int i, Object value, LinkageError error){
			cells.compareAndSet(i, null, new CallSiteCell(value, error));
			return cells.get(i);
		}

		/**
		 * A stored error is thrown on every access, so a failed link fails the same way each time.
		 */
		Object get(){
			if(error != null)
				throw error;
			else
				return value;
		}

		/**
		 * Rejects any result that is not a CallSite or whose target type differs from the expected
		 * type in arguments[2]; Errors pass through, and anything else is wrapped in a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle methodhandle, Object... arguments){
			try{
				Object made = methodhandle.invokeWithArguments(arguments);
				if(!(made instanceof CallSite))
					throw new ClassCastException();
				if(!((CallSite)made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			}
			catch(Error error1){
				throw error1;
			}
			catch(Throwable throwable){
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle methodhandle, Object... arguments){
			try{
				if(methodhandle.type().parameterCount() < 2 || methodhandle.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(methodhandle.invokeWithArguments(arguments));
			}
			catch(Error error1){
				throw error1;
			}
			catch(Throwable throwable){
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * A LinkageError cause is returned as it is; otherwise the exception type is mapped to a
		 * matching error, with IncompatibleClassChangeError as the default.
		 */
		static LinkageError failure(ReflectiveOperationException reflectiveoperationexception){
			LinkageError linkageerror;
			if(reflectiveoperationexception.getCause() instanceof LinkageError)
				return (LinkageError)reflectiveoperationexception.getCause();
			linkageerror = new IncompatibleClassChangeError(reflectiveoperationexception.getMessage());
			if(reflectiveoperationexception instanceof IllegalAccessException)
				linkageerror = new IllegalAccessError(reflectiveoperationexception.getMessage());
			if(reflectiveoperationexception instanceof NoSuchMethodException)
				linkageerror = new NoSuchMethodError(reflectiveoperationexception.getMessage());
			if(reflectiveoperationexception instanceof NoSuchFieldException)
				linkageerror = new NoSuchFieldError(reflectiveoperationexception.getMessage());
			// The new error's cause is the original cause when there is one, otherwise the
			// exception itself.
			linkageerror.initCause(reflectiveoperationexception.getCause() == null ? reflectiveoperationexception : reflectiveoperationexception.getCause());
			return linkageerror;
		}

		// Throws any throwable without declaring it.
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T)throwable;
		}

	}

}
