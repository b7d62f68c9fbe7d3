package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ModuleManager2 {
    
    
    private Map<Class, Module3> moduleByType = new HashMap<>();
    private HashSet<Module3> enabledModules = new HashSet<>();
    
    public void registerModules() {
        ObjectHolder[] hooks = Module3.getHooks();
        
        addModule(new HudModule());
        addModule(new Client2());
        addModule(new AutoController());
        addModule(new ScaleModule());
        addModule(new ChatModule());
        addModule(new AutoPlayer());
        addModule(new InventorySorter2());
        addModule(new EntityTracers());
        addModule(new InteractionModule());
        
        addModule(new TracerOverlay());
        addModule(new ModuleSettings());
        addModule(new RenderModule());
        addModule(new WorldModule());
        addModule(new ModuleType());
        addModule(new ViewDistanceLimiter());
        addModule(new SliderModule2());
        addModule(new MovementModule2());
        addModule(new NameTagRenderer());
        addModule(new EspRenderer());
        addModule(new FlyModule2());
        addModule(new ExcludedModuleB());
        addModule(new PathWalker());
        registerModule(new PacketDelay(),false);
        addModule(new SoundModule());
        addModule(new HitboxModule());
        addModule(new ReachModule());
        addModule(new SlotCycler());
        registerModule(new TimerModule(),false);
        addModule(new Registry());
        addModule(new HotbarRefill());
        addModule(new HotbarSelector());
        addModule(new TargetAimer());
        addModule(new NotifierModule());
        addModule(new ZoomModule());
        registerModule(new FogModule(),false);
        addModule(new SprintToggleModule());
        addModule(new KeybindModule());
        addModule(new CrosshairModule());
        addModule(new WaypointModule());
        addModule(new TrajectoryModule());
        addModule(new SettingsController());
        
        // the version limit switches between 13 and 15 depending on the stage
        int version = GameVersion.getMajorVersion();
        int limit = 13;
        if (hooks == null) {
            if (version > limit) addModule(new RotationAssist());
            version = GameVersion.getMajorVersion();
            limit = 15;
            
            if (version <= limit) {
                registerModule(new CameraControlModule(),false);
                addModule(new CameraOverlayModule());
            }
            
            addModule(new Vehicle());
            registerModule(new SliderModule(),false);
            addModule(new EntityTargeter());
            addModule(new StrafeBoost());
            addModule(new PlayerHighlight());
            addModule(new MovementModule());
            addModule(new MovementBoost());
            addModule(new FlyModule());
            addModule(new RandomEffectTicker());
            registerModule(new PacketFilterModule(),false);
            registerModule(new Blink(),false);
            registerModule(new ConnectionModule(),false);
            addModule(new StatsModule());
            addModule(new ToggleModule());
            addModule(new ClockModule());
            addModule(new AutoClicker());
            addModule(new ItemInfoModule());
            addModule(new ModuleListModule());
            addModule(new PlayerNameTags());
            addModule(new GameManager());
            addModule(new ThreadStarterModule());
            addModule(new InventorySorter());
            addModule(new ScreenModule());
            addModule(new BlockOverlayModule());
            version = GameVersion.getMajorVersion();
            limit = 13;
        }
        if (version > limit) addModule(new PingModule());
        if (hooks != null) ObjectHolder.init(new String[5]);
    }
    
    public void startAll() {
        for (Module3 module : moduleByType.values()) {
            module.start();
        }
    }
    
    public void stopAll() {
        for (Module3 module : moduleByType.values()) {
            module.stop();
        }
    }
    
    private void registerModule(Module3 module, boolean startup) {
        moduleByType.put(module.getClass(), module);
        module.setup(startup);
    }
    
    private void addModule(Module3 module) {
        registerModule(module, true);
    }
    
    public Collection<Module3> getModules() {
        return moduleByType.values();
    }
    
    @SuppressWarnings("unchecked")
    public <T extends Module3> T getModule(Class<T> clazz) {
        return (T) moduleByType.get(clazz);
    }
    
    public Module3 findModuleByName(String string) {
        for (Map.Entry<Class, Module3> entry : moduleByType.entrySet()) {
            if (entry.getValue().getName().equals(string)) {
                return entry.getValue();
            }
        }
        return null;
    }
    
    public boolean isModuleEnabled(Class clazz) {
        for (Module3 module3 : getModules()) {
            if (module3.getClass().equals(clazz)) return module3.isEnabled();
        }
        return false;
    }
    
    public void applySettingsArray(JsonArray array) {
        for (int i = 0; i < array.size(); i++) {
            JsonElement element = array.get(i);
            if (element.isJsonObject() && !element.isJsonNull()) {
                JsonObject object = element.getAsJsonObject();
                if (object.get(decodeString0(1851,321757232172410L))!=null && !object.get(decodeString1(1852,321757232172410L)).isJsonNull()) {
                    for (Module3 module : getModules()) {
                        try {
                            if (module.getName().equalsIgnoreCase(object.get(decodeString2(1853,321757232172410L)).getAsString())) {
                                module.loadSettings(object);
                            }
                        } catch (Exception e) {
    
                            GameClient.log(module.getName());
                            GameClient.logException(e);
                        }
                    }
                }
            }
        }
    }
    
    public void updateEnabledState(Module3 module3) {
        if (module3.isEnabled()) {
            enabledModules.add(module3);
        } else {
            enabledModules.remove(module3);
        }
        for (Module3 o : getEnabledModules()) {
            o.onModuleToggled(module3);
        }
    }
    
    public HashSet<Module3> getEnabledModules() {
        return enabledModules;
    }
    
    public JsonArray settingsToJson() {
        JsonArray a = new JsonArray();
        for (Module3 module : getModules()) {
            a.add(module.toJson());
        }
        return a;
    }
    
    public void applySettings(JsonObject jsonObject) {
        for (Module3 m : getModules()) {
            if (jsonObject.has(m.getName())) {
                if (m.getPanel() != null && m.getPanel().getProfile()!=null && m.getPanel().getProfile().isLoaded()) {
                    m.setEnabled(jsonObject.get(m.getName()).getAsBoolean());
                }
            } else {
                if (m instanceof Client2) {
                    continue;
                }
                if (m.isEnabled()) {
                    m.toggle();
    
                }
            }
        }
    }
    
    // Maps the name of every enabled module to true
    public JsonObject enabledToJson() {
        JsonObject jsonObject = new JsonObject();
        for (Module3 module : getModules()) {
            if (module.isEnabled()) {
                jsonObject.addProperty(module.getName(),module.isEnabled());
            }
        }
        return jsonObject;
    }
    private static LinkFailure unwrap(LinkFailure e) {
        return e;
    }

    private static final Object[] resolvedCache = new Object[5];
    private static final String[] decodedNames = new String[5];
    private static int decodeSymbol(long p) {
        int slot = (int)(p >>> 46);
        if (decodedNames[slot] != null) {
            return slot;
        }
        Object cached = resolvedCache[slot];
        if (!(cached instanceof String)) {
            return slot;
        }
        int offset;
        switch ((int)(p >>> 42 & 0x3FL)) {
            case 0: offset = 1; break;
            case 1: offset = 31; break;
            case 2: offset = 2; break;
            case 3: offset = 43; break;
            case 4: offset = 48; break;
            case 5: offset = 27; break;
            case 6: offset = 30; break;
            case 7: offset = 20; break;
            case 8: offset = 45; break;
            case 9: offset = 3; break;
            case 10: offset = 37; break;
            case 11: offset = 41; break;
            case 12: offset = 13; break;
            case 13: offset = 58; break;
            case 14: offset = 7; break;
            case 15: offset = 17; break;
            case 16: offset = 11; break;
            case 17: offset = 62; break;
            case 18: offset = 59; break;
            case 19: offset = 16; break;
            case 20: offset = 42; break;
            case 21: offset = 44; break;
            case 22: offset = 0; break;
            case 23: offset = 53; break;
            case 24: offset = 21; break;
            case 25: offset = 10; break;
            case 26: offset = 18; break;
            case 27: offset = 5; break;
            case 28: offset = 40; break;
            case 29: offset = 34; break;
            case 30: offset = 29; break;
            case 31: offset = 47; break;
            case 32: offset = 19; break;
            case 33: offset = 28; break;
            case 34: offset = 32; break;
            case 35: offset = 39; break;
            case 36: offset = 22; break;
            case 37: offset = 36; break;
            case 38: offset = 14; break;
            case 39: offset = 46; break;
            case 40: offset = 52; break;
            case 41: offset = 9; break;
            case 42: offset = 6; break;
            case 43: offset = 54; break;
            case 44: offset = 49; break;
            case 45: offset = 8; break;
            case 46: offset = 50; break;
            case 47: offset = 24; break;
            case 48: offset = 26; break;
            case 49: offset = 61; break;
            case 50: offset = 25; break;
            case 51: offset = 35; break;
            case 52: offset = 23; break;
            case 53: offset = 55; break;
            case 54: offset = 38; break;
            case 55: offset = 57; break;
            case 56: offset = 51; break;
            case 57: offset = 63; break;
            case 58: offset = 60; break;
            case 59: offset = 56; break;
            case 60: offset = 15; break;
            case 61: offset = 4; break;
            case 62: offset = 33; break;
            default: offset = 12; break;
        }
        int count = 6;
        int[] keys = new int[count];
        for (int i = 0; i < count; i++) {
            int k = (int)(p >>> 7 * (5 - i) & 0x7FL) - offset;
            if (k < 0) k += 128;
            keys[i] = k;
        }
        char[] cipher = ((String)cached).toCharArray();
        for (int i = 0; i < cipher.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            cipher[i] ^= key;
        }
        decodedNames[slot] = new String(cipher);
        return slot;
    }
    private static void initTables() {
        resolvedCache[0]="";
        resolvedCache[1]=Integer.TYPE;decodedNames[1]="java/lang/Integer";
        resolvedCache[2]="";
        resolvedCache[3]="";
        resolvedCache[4]="";
    }
    static {
        initTables();
    }
    private static Class resolveClass(long p) {
        Class clazz = null;
        int slot = decodeSymbol(p);
        Object cached = resolvedCache[slot];
        try {
            if (!(cached instanceof String)) {
                return (Class)cached;
            }
            clazz = Class.forName(decodedNames[slot]);
            resolvedCache[slot] = clazz;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return clazz;
    }
    private static Field findField(Class clazz, String fieldName, Class fieldType) {
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (!f.getName().equals(fieldName)) continue;
            if (f.getType() != fieldType) continue;
            return f;
        }
        return null;
    }
    private static Field findFieldInHierarchy(Class clazz, String fieldName, Class fieldType) {
        Field f = findField(clazz, fieldName, fieldType);
        if (f != null) return f;
        Class[] clazzes = clazz.getInterfaces();
        if (clazzes != null) {
            for (int i = 0; i < clazzes.length; i++) {
                if ((f = findFieldInHierarchy(clazzes[i], fieldName, fieldType)) != null) return f;
            }
        }
        return null;
    }
    private static Field resolveField(long p) {
        int slot = decodeSymbol(p);
        Object cached = resolvedCache[slot];
        Field field;
        if (!(cached instanceof String)) {
            return (Field)cached;
        }
        String data = decodedNames[slot];
        int idx0 = data.indexOf('\b');
        String baseOwner = data.substring(0, idx0);
        Class clazz = resolveClass(Long.parseLong(baseOwner, 36));
        int idx1 = data.indexOf('\b', idx0 + 1);
        String fieldName = data.substring(idx0 + 1, idx1);
        String baseType = data.substring(idx1 + 1);
        Class fieldType = resolveClass(Long.parseLong(baseType, 36));
        Class current = clazz;
        while (true) {
            if ((field = findField(current, fieldName, fieldType)) != null) {
                resolvedCache[slot] = field;
                return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    if ((field = findFieldInHierarchy(interfaces[i], fieldName, fieldType)) != null) {
                        resolvedCache[slot] = field;
                        return field;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) break;
            if ((current = current.getSuperclass()) == null) {
                current = resolveClass(276971700812620L);
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ");
        sb.append(clazz.getName());
        sb.append(' ');
        sb.append(fieldType.getName());
        sb.append(' ');
        sb.append(fieldName);
        throw new RuntimeException(sb.toString());
    }
    private static Method findMethod(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Class paramType;
            Method m = methods[i];
            if (!m.getName().equals(methodName)) continue;
            if (m.getReturnType() != returnType) continue;
            Class[] parameterTypes = m.getParameterTypes();
            if (parameterTypes.length != paramCount) continue;
            int j = 0;
            while (j < paramCount) {
                paramType = paramTypes[j];
                if (parameterTypes[j] != paramType) break;
                ++j;
            }
            if (j < paramCount) continue;
            return m;
        }
        return null;
    }
    private static Method findMethodInHierarchy(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method m = findMethod(clazz, methodName, returnType, paramCount, paramTypes);
        if (m != null) return m;
        Class[] clazzes = clazz.getInterfaces();
        if (clazzes != null) {
            for (int i = 0; i < clazzes.length; i++) {
                if ((m = findMethodInHierarchy(clazzes[i], methodName, returnType, paramCount, paramTypes)) != null) return m;
            }
        }
        return null;
    }
    private static Method resolveMethod(long p) {
        int slot = decodeSymbol(p);
        Object cached = resolvedCache[slot];
        Method method;
        if (!(cached instanceof String)) {
            return (Method)cached;
        }
        String data = decodedNames[slot];
        int idx0 = data.indexOf('\b');
        String baseOwner = data.substring(0, idx0);
        Class clazz = resolveClass(Long.parseLong(baseOwner, 36));
        int idx1 = data.indexOf('\b', idx0 + 1);
        String methodName = data.substring(idx0 + 1, idx1);
        int argCount = -1;
        int idx = idx1;
        do {
            ++argCount; ++idx;
        } while ((idx = data.indexOf('\b', idx)) > -1);
        Class returnType = null;
        Class[] paramTypes = new Class[argCount-1];
        int typeStart = idx1 + 1;
        for (int j = 0; j < argCount; j++) {
            int typeEnd = data.indexOf('\b', typeStart);
            String baseType = data.substring(typeStart, typeEnd);
            returnType = resolveClass(Long.parseLong(baseType, 36));
            if (j < paramTypes.length) {
                paramTypes[j] = returnType;
            }
            typeStart = typeEnd + 1;
        }
        Class current = clazz;
        while (true) {
            if ((method = findMethod(current, methodName, returnType, paramTypes.length, paramTypes)) != null) {
                resolvedCache[slot] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object")) break;
            if ((current = current.getSuperclass()) != null) continue;
            current = resolveClass(276971700812620L);
            continue;
        }
        current = clazz;
        while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    if ((method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramTypes.length, paramTypes)) != null) {
                        resolvedCache[slot] = method;
                        return method;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) break;
            if ((current = current.getSuperclass()) != null) continue;
            current = resolveClass(276971700812620L);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ");
        sb.append(clazz.getName());
        sb.append(' ');
        sb.append(returnType.getName());
        sb.append(' ');
        sb.append(methodName);
        sb.append('(');
        for (int i = 0; i < paramTypes.length; i++) {
            sb.append(paramTypes[i].getName());
            if (i + 1 < paramTypes.length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String bootstrapDesc, MethodType callSiteMT, long p) {
        Field field = null;
        Method method = null;
        char kind = bootstrapDesc.charAt(0);
        try {
            switch (kind) {
                case 'X':
                case '\u00aa':
                case 'P':
                case '\u00d8': {
                    field = resolveField(p);
                    Class clazz = field.getDeclaringClass();
                    String name = field.getName();
                    Class type = field.getType();
                    if (kind == 'P') {
                        MethodHandle getter = lookup.findGetter(clazz, name, type);
                        return MethodHandles.dropArguments(getter, callSiteMT.parameterCount() - 1, Long.TYPE);
                    }
                    if (kind == '\u00aa') {
                        MethodHandle setter = lookup.findSetter(clazz, name, type);
                        return MethodHandles.dropArguments(setter, callSiteMT.parameterCount() - 1, Long.TYPE);
                    }
                    if (kind == 'X') {
                        MethodHandle staticGetter = lookup.findStaticGetter(clazz, name, type);
                        return MethodHandles.dropArguments(staticGetter, callSiteMT.parameterCount() - 1, Long.TYPE);
                    }
                    MethodHandle staticSetter = lookup.findStaticSetter(clazz, name, type);
                    return MethodHandles.dropArguments(staticSetter, callSiteMT.parameterCount() - 1, Long.TYPE);
                }
            }
            method = resolveMethod(p);
            Class clazz = method.getDeclaringClass();
            String name = method.getName();
            MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            MethodHandle handle;
            if (kind == 'ç') {
                handle = lookup.findVirtual(clazz, name, mt);
            } else if (kind == 'Ì') {
                handle = lookup.findStatic(clazz, name, mt);
            } else {
                handle = lookup.findSpecial(clazz, name, mt, lookup.lookupClass());
            }
            return MethodHandles.dropArguments(handle, callSiteMT.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            throw new RuntimeException(
                    e.getClass().getName() + " : "
                            + (field != null ? field.toString() : method != null ? method.toString() : " null ")
                            + " : " + e.toString());
        }
    }
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String bootstrapDesc, MethodType callSiteType, Object[] args) {
        try {
            long pattern = (Long)args[args.length - 1];
            MethodHandle handle = createHandle(lookup, callSite, bootstrapDesc, callSiteType, pattern);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, callSiteType));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String bootstrapDesc, MethodType type) {
        int pc = type.parameterCount();
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle mh;
            MethodHandle mhCollectArgs = loadInvoker().asCollector(Object[].class, pc);
            mh = MethodHandles.insertArguments(mhCollectArgs, 0, lookup, cs, bootstrapDesc, type);
            mh = MethodHandles.explicitCastArguments(mh, type);
            cs.setTarget(mh);
        } catch (Exception e) {
            throw new RuntimeException(
                    "" + " : " + bootstrapDesc + " : " + type.toString(),
                    e);
        }
        return cs;
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
    private static String decodeString0(int n,long p) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                Object site = CallSiteCell.makeSite(loadDecoder(), MethodHandles.lookup(), "", decodeType());
                cell = CallSiteCell.keep(0, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try { return (String)((CallSite)cell.get()).getTarget().invokeExact(n, p); } catch (Throwable e) { throw CallSiteCell.propagate(e); }
    }
    private static MethodHandle loadDecoder() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
                cell = CallSiteCell.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.toLinkageError(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, types);
    }
    private static MethodType decodeType() {
        Class<?>[] types = new Class<?>[2];
        types[0] = Integer.TYPE;
        types[1] = Long.TYPE;
        return MethodType.methodType(String.class, types);
    }
    private static String decodeString1(int n,long p) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                Object site = CallSiteCell.makeSite(loadDecoder(), MethodHandles.lookup(), "", decodeType());
                cell = CallSiteCell.keep(2, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try { return (String)((CallSite)cell.get()).getTarget().invokeExact(n, p); } catch (Throwable e) { throw CallSiteCell.propagate(e); }
    }
    private static String decodeString2(int n,long p) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                Object site = CallSiteCell.makeSite(loadDecoder(), MethodHandles.lookup(), "", decodeType());
                cell = CallSiteCell.keep(3, site, null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try { return (String)((CallSite)cell.get()).getTarget().invokeExact(n, p); } catch (Throwable e) { throw CallSiteCell.propagate(e); }
    }
    private static MethodHandle loadInvoker() {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(ModuleManager2.class, "", invokeType());
                cell = CallSiteCell.keep(4, bootstrap, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(4, null, CallSiteCell.toLinkageError(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }
    private static MethodType invokeType() {
        Class<?>[] types = new Class<?>[5];
        types[0] = MethodHandles.Lookup.class;
        types[1] = MutableCallSite.class;
        types[2] = String.class;
        types[3] = MethodType.class;
        types[4] = Object[].class;
        return MethodType.methodType(Object.class, types);
    }
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        CallSiteCell(Object value,LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCell keep(int i,Object value,LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCell(value,error));
            return cells.get(i);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object makeSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        @SuppressWarnings("unused")
        static Object makeConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    ;
                else
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }
        static <T extends Throwable> RuntimeException propagate(Throwable t) throws T {
            throw (T) t;
        }
    }
}
