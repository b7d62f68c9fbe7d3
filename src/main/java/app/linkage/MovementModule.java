package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MovementModule extends Module3 {

    private BooleanSetting timerSetting = BooleanSetting.createWithNote(this, decodeString0(67, 328145349195051L), false, 
        decodeString1(68, 328145349195051L));
    private DoubleSetting heightSetting = DoubleSetting.create(this, decodeString2(69, 328145349195051L), 
        decodeString3(70, 328145349195051L), decodeString4(71, 328145349195051L), 0.1, 2.0, 5.0, decodeString5(72, 328145349195051L));

    private Timer delayTimer = new Timer();
    private boolean wasActive;

	// Encrypted lookup descriptors and their resolved classes, fields and methods
	private static final Object[] cache = new Object[5];
	private static final String[] names = new String[5];

	static {
		initTables();
	}

    public MovementModule() {
        super(Strings.get(65), 16028225, Category.MOVEMENT, Strings.get(66));
        addSettings(new ConfigEntry[] { timerSetting, heightSetting });
    }

    public boolean canDisable() {
        return true;
    }

    public void onTick(TickEvent event) {
        EntityPhysicsHandle player = GameClient.getPlayer();
        World world = player.getWorld();

        if (player.isNull() || world.isNull() || player.isSpectator() 
                || player.isRiding() || player.isFlying() || player.isCreative()
                || App.instance.getRegistry().isModuleEnabled(FlyModule2.class)
                || App.instance.getRegistry().isModuleEnabled(ExcludedModuleB.class) 
                || (timerSetting.getValue() && App.instance.getRegistry().isModuleEnabled(Vehicle.class))) {
            return;
        }

        if (event.getType() == EventType.PRE) {
            if (wasActive || !isOverVoid()) {
                if ((wasActive && delayTimer.hasElapsed(250L)) || player.isOnGround()) {
                    wasActive = false;
                    delayTimer.reset();
                    return;
                }

                double distanceToFall = heightSetting.getValue();

                if (player.getFallDistance() < distanceToFall) {
                    return;
                }

                if (!App.instance.getRegistry().getModule(ExcludedModuleB.class).isActive()) {
                    BlockInfo block = world.getBlockAt(player.getX(), player.getY() - 1.0, player.getZ());

                    if (block.isNull() 
                            || block.getBlock().isInstance(Blocks.getRegistry().getAir().getClass())) {
                        if (!wasActive) {
                            wasActive = true;
                            delayTimer.reset();
                        } else {
                            player.getBody().setForward(0.0F);
                            player.getBody().setStrafe(0.0F);

                            player.setMotionX(0.0);
                            player.setMotionZ(0.0);
                            player.setPosition(player.getX(), player.getY() + player.getFallDistance(), player.getZ());

                            player.setFallDistance(0.0F);
                        }
                    }
                }
            }
        }
    }

    public void onPacket(PacketEvent2 event) {
        EntityPhysicsHandle player = GameClient.getPlayer();

        if (event.getPacket().isNull() || player.isNull() || player.getWorld().isNull()) {
            return;
        }

        if (event.getPacket().isInstance(TypeConstants.PLAYER_POSITION)) {
            player.setFallDistance(0.0F);
            player.setMotionX(0.0);
            player.setMotionZ(0.0);

            wasActive = false;
            delayTimer.reset();
        }
    }

    private boolean isOverVoid() {
        EntityPhysicsHandle player = GameClient.getPlayer();
        World world = player.getWorld();

        for (double i = player.getY() - 1.0; i > 0.0; i--) {
            BlockInfo block = world.getBlockAt(player.getX(), i, player.getZ());
            if (!block.isNull() 
                    && !block.getBlock().isInstance(Blocks.getRegistry().getAir().getClass())) {
                return true;
            }
        }
        return false;
    }

	// Decrypts the descriptor at the index held in the key's top bits and caches it
	private static int decodeIndex(long encoded) {
		int index = (int) (encoded >>> 46);
		if (names[index] != null)
			return index;
		Object cacheValue = cache[index];
		if (!(cacheValue instanceof String))
			return index;
		char[] chars;
		int i;
		int j;
		int secondXor = (int) (encoded >>> 42 & 63L);
		switch (secondXor) {
		case 0:
			j = 32;
			break;
		case 1:
			j = 39;
			break;
		case 2:
			j = 3;
			break;
		case 3:
			j = 50;
			break;
		case 4:
			j = 23;
			break;
		case 5:
			j = 13;
			break;
		case 6:
			j = 31;
			break;
		case 7:
			j = 15;
			break;
		case 8:
			j = 4;
			break;
		case 9:
			j = 52;
			break;
		case 10:
			j = 42;
			break;
		case 11:
			j = 47;
			break;
		case 12:
			j = 57;
			break;
		case 13:
			j = 41;
			break;
		case 14:
			j = 33;
			break;
		case 15:
			j = 43;
			break;
		case 16:
			j = 37;
			break;
		case 17:
			j = 45;
			break;
		case 18:
			j = 51;
			break;
		case 19:
			j = 53;
			break;
		case 20:
			j = 1;
			break;
		case 21:
			j = 0;
			break;
		case 22:
			j = 35;
			break;
		case 23:
			j = 61;
			break;
		case 24:
			j = 2;
			break;
		case 25:
			j = 63;
			break;
		case 26:
			j = 27;
			break;
		case 27:
			j = 14;
			break;
		case 28:
			j = 62;
			break;
		case 29:
			j = 18;
			break;
		case 30:
			j = 34;
			break;
		case 31:
			j = 29;
			break;
		case 32:
			j = 6;
			break;
		case 33:
			j = 22;
			break;
		case 34:
			j = 55;
			break;
		case 35:
			j = 25;
			break;
		case 36:
			j = 59;
			break;
		case 37:
			j = 11;
			break;
		case 38:
			j = 38;
			break;
		case 39:
			j = 19;
			break;
		case 40:
			j = 7;
			break;
		case 41:
			j = 5;
			break;
		case 42:
			j = 60;
			break;
		case 43:
			j = 21;
			break;
		case 44:
			j = 36;
			break;
		case 45:
			j = 56;
			break;
		case 46:
			j = 16;
			break;
		case 47:
			j = 48;
			break;
		case 48:
			j = 58;
			break;
		case 49:
			j = 49;
			break;
		case 50:
			j = 12;
			break;
		case 51:
			j = 8;
			break;
		case 52:
			j = 26;
			break;
		case 53:
			j = 9;
			break;
		case 54:
			j = 40;
			break;
		case 55:
			j = 24;
			break;
		case 56:
			j = 10;
			break;
		case 57:
			j = 54;
			break;
		case 58:
			j = 28;
			break;
		case 59:
			j = 44;
			break;
		case 60:
			j = 46;
			break;
		case 61:
			j = 20;
			break;
		case 62:
			j = 30;
			break;
		default:
			j = 17;
		}
		int x = j;
		int[] xor = new int[6];
		for (i = 0; i < 6; i++) {
			int y = (int) (encoded >>> 7 * (5 - i) & 127L) - x;
			xor[i] = y < 0 ? y + 128 : y;
		}
		chars = ((String) cacheValue).toCharArray();
		for (i = 0; i < chars.length; i++) {
			j = xor[i % xor.length];
			if (j == 0)
				break;
			chars[i] = (char) (chars[i] ^ j);
		}
		names[index] = new String(chars);
		return index;
	}

	private static void initTables() {
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private static Class resolveClass(long encoded) {
		Class clazz = null;
		int i = decodeIndex(encoded);
		Object entry = cache[i];
		try {
			if (entry instanceof String) {
				clazz = Class.forName(names[i]);
				cache[i] = clazz;
				return clazz;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		clazz = (Class) entry;
		return clazz;
	}

	private static Field findDeclaredField(Class clazz, String name, Class type) {
		Field[] fields = (Field[]) clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name) && fields[i].getType() == type)
				return fields[i];
		}
		return null;
	}

	private static Field findFieldInInterfaces(Class clazz, String name, Class type) {
		Field field = findDeclaredField(clazz, name, type);
		if (field != null)
			return field;
		Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int j = 0; j < interfaces.length; j++) {
				field = findFieldInInterfaces(interfaces[j], name, type);
				if (field != null)
					return field;
			}
		}
		return null;
	}

	// Descriptor layout: owner class key, field name and field type key, separated by '\b'
	private static Field resolveField(long encoded) {
		int index = decodeIndex(encoded);
		Object cacheValue = cache[index];
		if (cacheValue instanceof String) {
			String desc = names[index];
			int from = desc.indexOf('\b');
			Class declaringClass = resolveClass(Long.parseLong(desc.substring(0, from), 36));
			int to = desc.indexOf('\b', ++from);
			String name = desc.substring(from, to);
			Class type = resolveClass(Long.parseLong(desc.substring(++to), 36));
			Class searchClass = declaringClass;
			do {
				Field field = findDeclaredField(searchClass, name, type);
				if (field != null) {
					cache[index] = field;
					return field;
				}
				Class[] interfaces = searchClass.getInterfaces();
				if (interfaces != null) {
					Field field1 = null;
					for (int i = 0; i < interfaces.length; i++) {
						field1 = findFieldInInterfaces(interfaces[i], name, type);
						if (field1 != null) {
							cache[index] = field1;
							return field1;
						}
					}
				}
				if (searchClass.getName().equals("java.lang.Object"))
					break;
				if ((searchClass = searchClass.getSuperclass()) == null) {
					searchClass = resolveClass(239687343962171L);
				}
			} while (true);
			throw new RuntimeException(
					(new StringBuffer()).append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ')
							.append(type.getName()).append(' ').append(name).toString());
		} else {
			return (Field) cacheValue;
		}
	}

	private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int count, Class[] params) {
		Method[] methods = (Method[]) clazz.getDeclaredMethods();
		Class[] args;
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
				args = methods[i].getParameterTypes();
				if (args.length == count) {
					int j = 0;
					do {
						if (j >= count)
							break;
						if (args[j] != params[j])
							break;
						j++;
					} while (true);
					if (j == count)
						return methods[i];
				}
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces(Class clazz, String name, Class returnType, int count, Class[] params) {
		Method method = findDeclaredMethod(clazz, name, returnType, count, params);
		if (method != null)
			return method;
		Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int j = 0; j < interfaces.length; j++) {
				method = findMethodInInterfaces(interfaces[j], name, returnType, count, params);
				if (method != null)
					return method;
			}
		}
		return null;
	}

	// Descriptor layout: owner class key, method name, parameter type keys, then the return type key
	private static Method resolveMethod(long encoded) {
		int index = decodeIndex(encoded);
		Object cacheValue = cache[index];
		if (cacheValue instanceof String) {
			String desc = names[index];
			int from = desc.indexOf('\b');
			Class declaringClass = resolveClass(Long.parseLong(desc.substring(0, from), 36));
			int to = desc.indexOf('\b', ++from);
			String name = desc.substring(from, to);
			int count = -1;
			int next = to;
			do {
				count++;
				next++;
			} while ((next = desc.indexOf('\b', next)) > -1);
			Class[] params = new Class[--count];
			Class returnType = null;
			from = to + 1;
			for (int i = 0; i <= count; i++) {
				to = desc.indexOf('\b', from);
				returnType = resolveClass(Long.parseLong(desc.substring(from, to), 36));
				if (i < count)
					params[i] = returnType;
				from = to + 1;
			}
			Class searchClass = declaringClass;
			Method method;
			do {
				method = findDeclaredMethod(searchClass, name, returnType, count, params);
				if (method != null) {
					cache[index] = method;
					return method;
				}
				if (searchClass.getName().equals("java.lang.Object"))
					break;
				if ((searchClass = searchClass.getSuperclass()) == null) {
					searchClass = resolveClass(239687343962171L);
					continue;
				}
			} while (true);
			searchClass = declaringClass;
			do {
				Class[] interfaces = searchClass.getInterfaces();
				if (interfaces != null) {
					Method method1 = null;
					for (int i = 0; i < interfaces.length; i++) {
						method1 = findMethodInInterfaces(interfaces[i], name, returnType, count, params);
						if (method1 != null) {
							cache[index] = method1;
							return method1;
						}
					}
				}
				if (searchClass.getName().equals("java.lang.Object"))
					break;
				if ((searchClass = searchClass.getSuperclass()) == null) {
					searchClass = resolveClass(239687343962171L);
				}
			} while (true);
			StringBuffer sb = (new StringBuffer()).append("NoSuchMethodException in ").append(declaringClass.getName())
					.append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			for (int i = 0; i < count; i++) {
				sb.append(params[i].getName());
				if (i + 1 < count)
					sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		} else {
			return (Method) cacheValue;
		}
	}

	// The first character of desc selects the kind of handle: field getter/setter or virtual/static/special method
	private static MethodHandle bootstrapHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String desc, MethodType type, long encoded) {
			char op = desc.charAt(0);
			Field field = null;
			Method method = null;
			MethodHandle mh;
			try {
				if (op == 't' || op == 'w' || op == 'U' || op == 226) {
					field = resolveField(encoded);
					Class declaringClass = field.getDeclaringClass();
					String name = field.getName();
					Class fieldType = field.getType();
					if (op == 't') {
						mh = lookup.findGetter(declaringClass, name, fieldType);
					} else if (op == 'w') {
						mh = lookup.findSetter(declaringClass, name, fieldType);
					} else if (op == 'U') {
						mh = lookup.findStaticGetter(declaringClass, name, fieldType);
					} else {
						mh = lookup.findStaticSetter(declaringClass, name, fieldType);
					}
				} else {
					method = resolveMethod(encoded);
					Class declaringClass = method.getDeclaringClass();
					String name = method.getName();
					MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
					if (op == 'h') {
						mh = lookup.findVirtual(declaringClass, name, methodType);
					} else if (op == 'z') {
						mh = lookup.findStatic(declaringClass, name, methodType);
					} else {
						mh = lookup.findSpecial(declaringClass, name, methodType, lookup.lookupClass());
					}
				}
				return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
			} catch (Exception ex) {
				StringBuilder builder = (new StringBuilder()).append(ex.getClass().getName()).append(" : ")
						.append((field != null) ? field.toString()
								: ((method != null) ? method.toString() : " null "))
						.append(" : ").append(ex.toString());
				throw new RuntimeException(builder.toString());
			}
	}

    // Resolves the real target on first call, relinks the call site and invokes it
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup,
            MutableCallSite callSite, String desc, MethodType type, Object[] args) {
        try {
            Long encoded = (Long) args[(args.length - 1)];
            MethodHandle target = bootstrapHandle(lookup, callSite, desc, type, encoded.longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));

            MethodHandle callResolver = target.asSpreader(Object[].class, args.length);
            return callResolver.invoke(args);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String desc, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle invoker = getInvokeBootstrap();
            MethodHandle byHandle = invoker.asCollector(Object[].class, type.parameterCount());
            MethodHandle target = MethodHandles.insertArguments(byHandle, 0, lookup, callSite, desc, type);

            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
        } catch (Exception ex) {
            throw new RuntimeException((new StringBuilder()).append("").append(" : ").append(desc).append(" : ")
                    .append(type.toString()).toString(), ex);
        }
        return callSite;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

	private static String decodeString0(int slot, long key) {
		try {
			LinkageCell currentCell = LinkageCell.cells.get(0);
			if (currentCell == null) {
				try {
					MethodHandle bootstrapHandle = getBootstrap();
					Object o = LinkageCell.site(bootstrapHandle, MethodHandles.lookup(), "",
							decodeStringType());
					currentCell = LinkageCell.keep(0, o, null);
				} catch (LinkageError linkageError) {
					currentCell = (LinkageCell) LinkageCell.keep(0, null, linkageError);
				}
			}
			CallSite cs = (CallSite) currentCell.get();
			MethodHandle lookup = cs.getTarget();
			return (String) lookup.invokeExact(slot, key);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	private static MethodHandle getBootstrap() {
		try {
			LinkageCell byIndex = LinkageCell.cells.get(1);
			if (byIndex == null) {
				try {
					MethodHandles.Lookup currentLookup = MethodHandles.lookup();
					MethodHandle bootstrapMh = currentLookup.findStatic(Strings.class, "bootstrap", bootstrapType());
					byIndex = LinkageCell.<MethodHandle>keep(1, bootstrapMh, (LinkageError) null);
				} catch (ReflectiveOperationException catchFinderFailure) {
					LinkageError err = LinkageCell.failure(catchFinderFailure);
					byIndex = LinkageCell.<MethodHandle>keep(1, (MethodHandle) null, err);
				} catch (LinkageError catchLinkage) {
					byIndex = LinkageCell.<MethodHandle>keep(1, (MethodHandle) null, catchLinkage);
				}
			}
			return (MethodHandle) byIndex.get();
		} catch (LinkageError err) {
			throw err;
		}
	}

	private static MethodType bootstrapType() {
		try {
			return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
		} catch (Error error) {
			throw error;
		}
	}

	private static MethodType decodeStringType() {
		return MethodType.methodType(String.class, new Class[] { int.class, long.class });
	}

	private static String decodeString1(int slot, long key) {
		try {
			LinkageCell currentCell = LinkageCell.cells.get(2);
			if (currentCell == null) {
				try {
					MethodHandle bootstrapHandle = getBootstrap();
					Object o = LinkageCell.site(bootstrapHandle, MethodHandles.lookup(), "",
							decodeStringType());
					currentCell = LinkageCell.keep(2, o, null);
				} catch (LinkageError linkageError) {
					currentCell = (LinkageCell) LinkageCell.keep(2, null, linkageError);
				}
			}
			CallSite cs = (CallSite) currentCell.get();
			MethodHandle lookup = cs.getTarget();
			return (String) lookup.invokeExact(slot, key);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	private static String decodeString2(int slot, long key) {
		try {
			LinkageCell currentCell = LinkageCell.cells.get(3);
			if (currentCell == null) {
				try {
					MethodHandle bootstrapHandle = getBootstrap();
					Object o = LinkageCell.site(bootstrapHandle, MethodHandles.lookup(), "",
							decodeStringType());
					currentCell = LinkageCell.keep(3, o, null);
				} catch (LinkageError linkageError) {
					currentCell = (LinkageCell) LinkageCell.keep(3, null, linkageError);
				}
			}
			CallSite cs = (CallSite) currentCell.get();
			MethodHandle lookup = cs.getTarget();
			return (String) lookup.invokeExact(slot, key);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	private static String decodeString3(int slot, long key) {
		try {
			LinkageCell currentCell = LinkageCell.cells.get(4);
			if (currentCell == null) {
				try {
					MethodHandle bootstrapHandle = getBootstrap();
					Object o = LinkageCell.site(bootstrapHandle, MethodHandles.lookup(), "",
							decodeStringType());
					currentCell = LinkageCell.keep(4, o, null);
				} catch (LinkageError linkageError) {
					currentCell = (LinkageCell) LinkageCell.keep(4, null, linkageError);
				}
			}
			CallSite cs = (CallSite) currentCell.get();
			MethodHandle lookup = cs.getTarget();
			return (String) lookup.invokeExact(slot, key);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	private static String decodeString4(int slot, long key) {
		try {
			LinkageCell currentCell = LinkageCell.cells.get(5);
			if (currentCell == null) {
				try {
					MethodHandle bootstrapHandle = getBootstrap();
					Object o = LinkageCell.site(bootstrapHandle, MethodHandles.lookup(), "",
							decodeStringType());
					currentCell = LinkageCell.keep(5, o, null);
				} catch (LinkageError linkageError) {
					currentCell = (LinkageCell) LinkageCell.keep(5, null, linkageError);
				}
			}
			CallSite cs = (CallSite) currentCell.get();
			MethodHandle lookup = cs.getTarget();
			return (String) lookup.invokeExact(slot, key);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	private static String decodeString5(int slot, long key) {
		try {
			LinkageCell currentCell = LinkageCell.cells.get(6);
			if (currentCell == null) {
				try {
					MethodHandle bootstrapHandle = getBootstrap();
					Object o = LinkageCell.site(bootstrapHandle, MethodHandles.lookup(), "",
							decodeStringType());
					currentCell = LinkageCell.keep(6, o, null);
				} catch (LinkageError linkageError) {
					currentCell = (LinkageCell) LinkageCell.keep(6, null, linkageError);
				}
			}
			CallSite cs = (CallSite) currentCell.get();
			MethodHandle lookup = cs.getTarget();
			return (String) lookup.invokeExact(slot, key);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	private static MethodHandle getInvokeBootstrap() {
		try {
			LinkageCell byIndex = LinkageCell.cells.get(7);
			if (byIndex == null) {
				try {
					MethodHandles.Lookup currentLookup = MethodHandles.lookup();
					MethodHandle bootstrapMh = currentLookup.findStatic(MovementModule.class, "",
							invokeBootstrapType());
					byIndex = LinkageCell.<MethodHandle>keep(7, bootstrapMh, (LinkageError) null);
				} catch (ReflectiveOperationException catchFinderFailure) {
					LinkageError err = LinkageCell.failure(catchFinderFailure);
					byIndex = LinkageCell.<MethodHandle>keep(7, (MethodHandle) null, err);
				} catch (LinkageError catchLinkage) {
					byIndex = LinkageCell.<MethodHandle>keep(7, (MethodHandle) null, catchLinkage);
				}
			}
			return (MethodHandle) byIndex.get();
		} catch (LinkageError err) {
			throw err;
		}
	}

	private static MethodType invokeBootstrapType() {
		try {
			return MethodType.methodType(Object.class,
					new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
							Object[].class });
		} catch (Error error) {
			throw error;
		}
	}

	// Lazily linked call sites and handles, each stored once per cell together with any linkage failure
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(8);

		final Object value;

		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int array, Object value, LinkageError error) {
			cells.compareAndSet(array, null, new LinkageCell(value, error));
			return cells.get(array);
		}

		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			Object result;
			try {
				Object maybe = bootstrap.invokeWithArguments(args);
				if (!(maybe instanceof CallSite))
					throw new ClassCastException();
				CallSite callSite = (CallSite) maybe;
				if (!callSite.getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				result = maybe;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
			return result;
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			Object result;
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Object maybe = bootstrap.invokeWithArguments(args);
				MethodHandle cast = MethodHandles.identity((Class) args[2]);
				result = cast.invoke(maybe);
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
			return result;
		}

		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError)
				return (LinkageError) exception.getCause();
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException)
				error = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException)
				error = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException)
				error = new NoSuchFieldError(exception.getMessage());
			error.initCause((exception.getCause() != null) ? exception.getCause() : exception);
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}
