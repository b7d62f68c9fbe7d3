package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import jdk.internal.org.objectweb.asm.Label;
import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.LabelNode;
import jdk.internal.org.objectweb.asm.tree.LocalVariableNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;
import jdk.internal.org.objectweb.asm.tree.TypeInsnNode;
import jdk.internal.org.objectweb.asm.tree.VarInsnNode;

public class AccessRewriter extends AbstractHook {

	private MemberBinding target;

	public AccessRewriter(MemberBinding binding) {
		super(binding.getClass());
		target = binding;
	}

	public void rewriteMethods() {
		try {
			methods: for (MethodNode mn : classNode.methods) {
				if (mn.name.equals(skippedMethodName(55, 350173404911178L))) {
					continue;
				}
				boolean isInvoker = false;
				boolean isAccessor = false;
				boolean isStatic = false;
				String owner = "";
				String name = "";
				String desc = "";
				int fieldCount = 0;
				Iterator it = mn.instructions.iterator();
				while (it.hasNext()) {
					if ((AbstractInsnNode) it.next() instanceof FieldInsnNode) {
						fieldCount++;
					}
				}
				// Only methods that touch exactly one field are rewritten
				if (fieldCount != 1) {
					continue;
				}
				Iterator it2 = mn.instructions.iterator();
				while (it2.hasNext()) {
					AbstractInsnNode ai = (AbstractInsnNode) it2.next();
					if (ai instanceof FieldInsnNode) {
						FieldInsnNode fin = (FieldInsnNode) ai;
						if (fin.desc.equals(DescriptorEncoder
								.descriptorOf(Invoker.class))) {
							Invoker inv = (Invoker) new MemberAccessor(this.hookClass,
									fin.name, false, false, fin.desc).getObject(target);
							if (inv == null) {
								continue methods;
							}
							if (inv.isStatic()) {
								isStatic = true;
							}
							isInvoker = true;
							owner = target.getTargetClass().getName()
									.replace(invokerReplaceTarget(56, 350173404911178L),
											invokerReplacement(57, 350173404911178L));
							name = inv.getName();
							desc = inv.getDescriptor();
							List args = CodeInjector.argumentTypes(desc);
							List args2 = CodeInjector
									.argumentTypes(mn.desc);
							if (args.size() != args2.size() - 1) {
								continue methods;
							}
						}
						if (fin.desc.equals(DescriptorEncoder
								.descriptorOf(MemberAccessor.class))) {
							MemberAccessor acc = (MemberAccessor) new MemberAccessor(this.hookClass,
									fin.name, false, false, fin.desc).getObject(target);
							if (acc == null) {
								continue methods;
							}
							if (acc.isChecked()) {
								isStatic = true;
							}
							isAccessor = true;
							owner = target.getTargetClass().getName()
									.replace(accessorReplaceTarget(58, 350173404911178L),
											accessorReplacement(59, 350173404911178L));
							name = acc.getMemberName();
							desc = acc.getSignature();
						}
					}
				}
				if (isInvoker) {
					LabelNode l1 = new LabelNode(new Label());
					LabelNode l2 = new LabelNode(new Label());
					for (LocalVariableNode lvn : mn.localVariables) {
						lvn.start = l1;
						lvn.end = l2;
					}
					InsnList insns = new InsnList();
					insns.add(l1);
					if (isStatic) {
						insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
								owner, name, desc, false));
						insns.add(new InsnNode(CodeInjector
								.returnOpcodeFor(desc)));
					} else {
						insns.add(new VarInsnNode(Opcodes.ALOAD, 1));
						insns.add(new TypeInsnNode(Opcodes.CHECKCAST, owner));
						List args = CodeInjector.argumentTypes(desc);
						for (LocalVariableNode lvn : mn.localVariables) {
							if (lvn.index > 1) {
								String type = (String) args
										.get(lvn.index - 2);
								if (type.startsWith(argumentTypePrefix(60, 350173404911178L))) {
									type = type.substring(1, type.length());
								}
								insns.add(new VarInsnNode(CodeInjector
										.loadOpcodeFor(type), lvn.index));
								insns.add(new TypeInsnNode(Opcodes.CHECKCAST,
										type));
							}
						}
						insns.add(new MethodInsnNode(
								Opcodes.INVOKEVIRTUAL, owner, name, desc,
								false));
						insns.add(new InsnNode(CodeInjector
								.returnOpcodeFor(desc)));
					}
					insns.add(l2);
					mn.instructions = insns;
				}
				boolean getter = !mn.desc.endsWith(setterDescSuffix(61, 350173404911178L));
				if (isAccessor) {
					LabelNode l1 = new LabelNode(new Label());
					LabelNode l2 = new LabelNode(new Label());
					for (LocalVariableNode lvn : mn.localVariables) {
						lvn.start = l1;
						lvn.end = l2;
					}
					InsnList insns = new InsnList();
					insns.add(l1);
					if (isStatic) {
						if (getter) {
							insns.add(new FieldInsnNode(Opcodes.GETSTATIC,
									owner, name, desc));
							insns.add(new InsnNode(CodeInjector
									.returnOpcodeFor(desc)));
						} else {
							insns.add(new VarInsnNode(CodeInjector
									.loadOpcodeFor(desc), 1));
							String type = desc;
							if (type.startsWith(staticValuePrefix(62, 350173404911178L))) {
								String type2 = type.substring(1,
										type.length() - 1);
								insns.add(new TypeInsnNode(
										Opcodes.CHECKCAST, type2));
							}
							insns.add(new FieldInsnNode(Opcodes.PUTSTATIC,
									owner, name, desc));
							insns.add(new InsnNode(Opcodes.RETURN));
						}
					} else {
						insns.add(new VarInsnNode(Opcodes.ALOAD, 1));
						insns.add(new TypeInsnNode(Opcodes.CHECKCAST, owner));
						if (getter) {
							insns.add(new FieldInsnNode(Opcodes.GETFIELD,
									owner, name, desc));
							insns.add(new InsnNode(CodeInjector
									.returnOpcodeFor(desc)));
						} else {
							insns.add(new VarInsnNode(CodeInjector
									.loadOpcodeFor(desc), 2));
							String type = desc;
							if (type.startsWith(instanceValuePrefix(63, 350173404911178L))) {
								String type2 = type.substring(1,
										type.length() - 1);
								insns.add(new TypeInsnNode(
										Opcodes.CHECKCAST, type2));
							}
							insns.add(new FieldInsnNode(Opcodes.PUTFIELD,
									owner, name, desc));
							insns.add(new InsnNode(Opcodes.RETURN));
						}
					}
					insns.add(l2);
					mn.instructions = insns;
				}
			}
		} catch (Exception e) {
			GameClient.logException(e);
		}
	}

	private static final Object[] cache = new Object[5];
	private static final String[] names = new String[5];

	static {
		initTables();
	}

	// Decodes the table entry selected by the key once and returns its index
	private static int linkageString(long w) {
		int index = (int) (w >>> 46);
		if (names[index] != null) {
			return index;
		}
		Object item = cache[index];
		if (!(item instanceof String)) {
			return index;
		}
		int seed = 0;
		switch ((int) (w >>> 42) & 63) {
		case 0:
			seed = 28;
			break;
		case 1:
			seed = 60;
			break;
		case 2:
			seed = 39;
			break;
		case 3:
			seed = 57;
			break;
		case 4:
			seed = 13;
			break;
		case 5:
			seed = 4;
			break;
		case 6:
			seed = 58;
			break;
		case 7:
			seed = 30;
			break;
		case 8:
			seed = 18;
			break;
		case 9:
			seed = 23;
			break;
		case 10:
			seed = 31;
			break;
		case 11:
			seed = 45;
			break;
		case 12:
			seed = 21;
			break;
		case 13:
			seed = 17;
			break;
		case 14:
			seed = 55;
			break;
		case 15:
			seed = 33;
			break;
		case 16:
			seed = 42;
			break;
		case 17:
			seed = 1;
			break;
		case 18:
			seed = 24;
			break;
		case 19:
			seed = 26;
			break;
		case 20:
			seed = 59;
			break;
		case 21:
			seed = 0;
			break;
		case 22:
			seed = 50;
			break;
		case 23:
			seed = 40;
			break;
		case 24:
			seed = 12;
			break;
		case 25:
			seed = 9;
			break;
		case 26:
			seed = 19;
			break;
		case 27:
			seed = 11;
			break;
		case 28:
			seed = 47;
			break;
		case 29:
			seed = 43;
			break;
		case 30:
			seed = 27;
			break;
		case 31:
			seed = 37;
			break;
		case 32:
			seed = 46;
			break;
		case 33:
			seed = 52;
			break;
		case 34:
			seed = 36;
			break;
		case 35:
			seed = 6;
			break;
		case 36:
			seed = 44;
			break;
		case 37:
			seed = 14;
			break;
		case 38:
			seed = 10;
			break;
		case 39:
			seed = 7;
			break;
		case 40:
			seed = 56;
			break;
		case 41:
			seed = 22;
			break;
		case 42:
			seed = 5;
			break;
		case 43:
			seed = 62;
			break;
		case 44:
			seed = 20;
			break;
		case 45:
			seed = 53;
			break;
		case 46:
			seed = 48;
			break;
		case 47:
			seed = 61;
			break;
		case 48:
			seed = 54;
			break;
		case 49:
			seed = 25;
			break;
		case 50:
			seed = 8;
			break;
		case 51:
			seed = 38;
			break;
		case 52:
			seed = 3;
			break;
		case 53:
			seed = 63;
			break;
		case 54:
			seed = 34;
			break;
		case 55:
			seed = 35;
			break;
		case 56:
			seed = 32;
			break;
		case 57:
			seed = 29;
			break;
		case 58:
			seed = 41;
			break;
		case 59:
			seed = 51;
			break;
		case 60:
			seed = 49;
			break;
		case 61:
			seed = 15;
			break;
		case 62:
			seed = 16;
			break;
		default:
			seed = 2;
		}
		int[] offsets = new int[6];
		for (int i2 = 0; i2 < 6; i2++) {
			int b = (int) (w >>> (7 * (5 - i2))) & 127;
			offsets[i2] = b - seed;
			if (offsets[i2] < 0) {
				offsets[i2] += 128;
			}
		}
		char[] ca = ((String) item).toCharArray();
		for (int i2 = 0; i2 < ca.length; i2++) {
			int offset = offsets[i2 % offsets.length];
			if (offset == 0) {
				break;
			}
			ca[i2] ^= offset;
		}
		names[index] = new String(ca);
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

	private static Class resolveClass(long w) {
		Class result = null;
		int index = linkageString(w);
		Object item = cache[index];
		try {
			if (item instanceof String) {
				result = Class.forName(names[index]);
				cache[index] = result;
				return result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		result = (Class) item;
		return result;
	}

	private static Field findDeclaredField(Class cls, String name, Class type) {
		Field[] fields = cls.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals(name) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	private static Field findInterfaceField(Class cls, String name, Class type) {
		Field result = null;
		result = findDeclaredField(cls, name, type);
		if (result != null) {
			return result;
		}
		Class[] intfs = cls.getInterfaces();
		if (intfs != null) {
			for (int i = 0; i < intfs.length; i++) {
				result = findInterfaceField(intfs[i], name, type);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	private static Field resolveField(long w) {
		Field result = null;
		int nid = linkageString(w);
		Object item = cache[nid];
		if (item instanceof String) {
			String data = names[nid];
			int pos0 = data.indexOf('\b');
			long val = Long.parseLong(data.substring(0, pos0), 36);
			Class cls = resolveClass(val);
			pos0++;
			int pos1 = data.indexOf('\b', pos0);
			String name = data.substring(pos0, pos1);
			pos0 = pos1 + 1;
			val = Long.parseLong(data.substring(pos0), 36);
			Class type = resolveClass(val);
			Class orig = cls;
			for (;;) {
				result = findDeclaredField(cls, name, type);
				if (result != null) {
					cache[nid] = result;
					return result;
				}
				Class[] intfs = cls.getInterfaces();
				if (intfs != null) {
					for (int i = 0; i < intfs.length; i++) {
						result = findInterfaceField(intfs[i], name, type);
						if (result != null) {
							cache[nid] = result;
							return result;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				cls = cls.getSuperclass();
				if (cls == null) {
					cls = resolveClass(242977857395267L);
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(orig.getName())
					.append(' ').append(type.getName()).append(' ')
					.append(name);
			throw new RuntimeException(sb.toString());
		}
		result = (Field) item;
		return result;
	}

	private static Method findDeclaredMethod(Class cls, String name, Class type,
			int count, Class[] params) {
		Method[] methods = cls.getDeclaredMethods();
		for (Method f : methods) {
			if (f.getName().equals(name) && f.getReturnType() == type) {
				Class[] pType = f.getParameterTypes();
				if (pType.length == count) {
					boolean mismatch = false;
					for (int i = 0; i < count; i++) {
						if (pType[i] != params[i]) {
							mismatch = true;
							break;
						}
					}
					if (!mismatch) {
						return f;
					}
				}
			}
		}
		return null;
	}

	private static Method findInterfaceMethod(Class cls, String name, Class type,
			int count, Class[] params) {
		Method result = null;
		result = findDeclaredMethod(cls, name, type, count, params);
		if (result != null) {
			return result;
		}
		Class[] intfs = cls.getInterfaces();
		if (intfs != null) {
			for (int i = 0; i < intfs.length; i++) {
				result = findInterfaceMethod(intfs[i], name, type, count, params);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	private static Method resolveMethod(long w) {
		Method result = null;
		int nid = linkageString(w);

		Object item = cache[nid];
		if (item instanceof String) {
			String data = names[nid];
			int pos0 = data.indexOf('\b');

			long val = Long.parseLong(data.substring(0, pos0), 36);
			Class cls = resolveClass(val);

			pos0++;
			int pos1 = data.indexOf('\b', pos0);
			String name = data.substring(pos0, pos1);

			// Count the separators after the name
			pos0 = pos1;
			int count = -1;
			do {
				count++;
				pos0++;
			} while ((pos0 = data.indexOf('\b', pos0)) > -1);
			Class[] params = new Class[count - 1];
			Class type = null;
			// Decode values
			pos0 = pos1 + 1;
			for (int i = 0; i < count; i++) {
				pos1 = data.indexOf('\b', pos0);
				val = Long.parseLong(data.substring(pos0, pos1), 36);
				Class cls2 = resolveClass(val);
				type = cls2;
				// Last param = return type
				if (i < params.length) {
					params[i] = cls2;
				}

				pos0 = pos1 + 1;
			}
			Class orig = cls;
			for (;;) {
				result = findDeclaredMethod(cls, name, type, params.length, params);
				if (result != null) {
					cache[nid] = result;
					return result;
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				cls = cls.getSuperclass();
				if (cls == null) {
					cls = resolveClass(242977857395267L);
					continue;
				}
			}
			cls = orig;
			for (;;) {
				Class[] intfs = cls.getInterfaces();
				if (intfs != null) {
					for (int i = 0; i < intfs.length; i++) {
						result = findInterfaceMethod(intfs[i], name, type, params.length,
								params);
						if (result != null) {
							cache[nid] = result;
							return result;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				cls = cls.getSuperclass();
				if (cls == null) {
					cls = resolveClass(242977857395267L);
				}
			}
			// Nothing found
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(orig.getName())
					.append(' ').append(type.getName()).append(' ')
					.append(name).append('(');
			for (int i = 0; i < params.length; i++) {
				sb.append(params[i].getName());
				if (i + 1 < params.length) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		result = (Method) item;
		return result;
	}

	// The first character of the type selects the kind of handle
	private static MethodHandle resolveHandle(MethodHandles.Lookup linkageKey, MutableCallSite callKey,
			String type, MethodType desc, long w) {
		char c = type.charAt(0);
		MethodHandle result = null;
		Field f = null;
		Method m = null;
		try {
			if (c == 'L' || c == '\u00df' || c == 'x' || c == 'Y') {
				f = resolveField(w);
				Class owner = f.getDeclaringClass();
				String name = f.getName();
				Class fieldType = f.getType();

				if (c == 'L') {
					result = linkageKey.findGetter(owner, name, fieldType);
				} else if (c == '\u00df') {
					result = linkageKey.findSetter(owner, name, fieldType);
				} else if (c == 'x') {
					result = linkageKey.findStaticGetter(owner, name, fieldType);
				} else {
					result = linkageKey.findStaticSetter(owner, name, fieldType);
				}
			} else {
				m = resolveMethod(w);
				Class owner = m.getDeclaringClass();
				String name = m.getName();
				MethodType methodType = MethodType.methodType(m
						.getReturnType(), m.getParameterTypes());
				if (c == '\u00de') {
					result = linkageKey
							.findVirtual(owner, name, methodType);
				} else if (c == '\u00d5') {
					result = linkageKey
							.findStatic(owner, name, methodType);
				} else {
					result = linkageKey
							.findSpecial(owner, name, methodType, linkageKey.lookupClass());
				}
			}
			result = MethodHandles.dropArguments(result, desc.parameterCount() - 1, new Class[] {
					long.class });
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ");
			sb.append(f != null ? f.toString()
					: (m != null ? m.toString() : " null ")).append(" : ");
			sb.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
		return result;
	}

	private static Object linkageAux(MethodHandles.Lookup linkageKey,
			MutableCallSite callKey, String type, MethodType desc,
			Object[] args) {
		try {
			MethodHandle mh = resolveHandle(linkageKey, callKey, type, desc, (Long) args[args.length - 1]);
			callKey.setTarget(MethodHandles.explicitCastArguments(mh, desc));
			return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) { throw sneakyThrow(t); }
	}

	private static CallSite linkageBoot(MethodHandles.Lookup linkageKey, String type, MethodType desc) {
		MutableCallSite callKey = new MutableCallSite(desc);
		try {
			MethodHandle mh = MethodHandles.insertArguments(linkageBoot2().asCollector(Object[].class, desc.parameterCount()), 0, new Object[] { linkageKey, callKey, type, desc });
			callKey.setTarget(MethodHandles.explicitCastArguments(mh, desc));
			return callKey;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + type + " : " + desc.toString(), e);
		}
	}

	@SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T { throw (T) e; }

	private static String skippedMethodName(int arg0, long arg1) {
		LinkCell cell = LinkCell.cells.get(0); if (cell == null) { try { cell = LinkCell.keep(0, LinkCell.site(linkageBoot0(), MethodHandles.lookup(), "", linkageCode0()), null); } catch (LinkageError err) { cell = LinkCell.keep(0, null, err); } } try { return (String) ( (CallSite) (cell.get())).getTarget().invokeExact(arg0, arg1); } catch (Throwable t) { throw LinkCell.pass(t); }
	}

	private static MethodHandle linkageBoot0() {
		LinkCell cell = LinkCell.cells.get(1); if (cell == null) { try { cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", linkageCode1()), null); } catch (ReflectiveOperationException e) { cell = LinkCell.keep(1, null, LinkCell.failure(e)); } catch (LinkageError err) { cell = LinkCell.keep(1, null, err); } }
		return (MethodHandle) cell.get();
	}

	private static MethodType linkageCode1() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType linkageCode0() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	private static String invokerReplaceTarget(int arg0, long arg1) {
		LinkCell cell = LinkCell.cells.get(2); if (cell == null) { try { cell = LinkCell.keep(2, LinkCell.site(linkageBoot0(), MethodHandles.lookup(), "", linkageCode0()), null); } catch (LinkageError err) { cell = LinkCell.keep(2, null, err); } } try { return (String) ( (CallSite) (cell.get())).getTarget().invokeExact(arg0, arg1); } catch (Throwable t) { throw LinkCell.pass(t); }
	}

	private static String invokerReplacement(int arg0, long arg1) {
		LinkCell cell = LinkCell.cells.get(3); if (cell == null) { try { cell = LinkCell.keep(3, LinkCell.site(linkageBoot0(), MethodHandles.lookup(), "", linkageCode0()), null); } catch (LinkageError err) { cell = LinkCell.keep(3, null, err); } } try { return (String) ( (CallSite) (cell.get())).getTarget().invokeExact(arg0, arg1); } catch (Throwable t) { throw LinkCell.pass(t); }
	}

	private static String accessorReplaceTarget(int arg0, long arg1) {
		LinkCell cell = LinkCell.cells.get(4); if (cell == null) { try { cell = LinkCell.keep(4, LinkCell.site(linkageBoot0(), MethodHandles.lookup(), "", linkageCode0()), null); } catch (LinkageError err) { cell = LinkCell.keep(4, null, err); } } try { return (String) ( (CallSite) (cell.get())).getTarget().invokeExact(arg0, arg1); } catch (Throwable t) { throw LinkCell.pass(t); }
	}

	private static String accessorReplacement(int arg0, long arg1) {
		LinkCell cell = LinkCell.cells.get(5); if (cell == null) { try { cell = LinkCell.keep(5, LinkCell.site(linkageBoot0(), MethodHandles.lookup(), "", linkageCode0()), null); } catch (LinkageError err) { cell = LinkCell.keep(5, null, err); } } try { return (String) ( (CallSite) (cell.get())).getTarget().invokeExact(arg0, arg1); } catch (Throwable t) { throw LinkCell.pass(t); }
	}

	private static String argumentTypePrefix(int arg0, long arg1) {
		LinkCell cell = LinkCell.cells.get(6); if (cell == null) { try { cell = LinkCell.keep(6, LinkCell.site(linkageBoot0(), MethodHandles.lookup(), "", linkageCode0()), null); } catch (LinkageError err) { cell = LinkCell.keep(6, null, err); } } try { return (String) ( (CallSite) (cell.get())).getTarget().invokeExact(arg0, arg1); } catch (Throwable t) { throw LinkCell.pass(t); }
	}

	private static String setterDescSuffix(int arg0, long arg1) {
		LinkCell cell = LinkCell.cells.get(7); if (cell == null) { try { cell = LinkCell.keep(7, LinkCell.site(linkageBoot0(), MethodHandles.lookup(), "", linkageCode0()), null); } catch (LinkageError err) { cell = LinkCell.keep(7, null, err); } } try { return (String) ( (CallSite) (cell.get())).getTarget().invokeExact(arg0, arg1); } catch (Throwable t) { throw LinkCell.pass(t); }
	}

	private static String staticValuePrefix(int arg0, long arg1) {
		LinkCell cell = LinkCell.cells.get(8); if (cell == null) { try { cell = LinkCell.keep(8, LinkCell.site(linkageBoot0(), MethodHandles.lookup(), "", linkageCode0()), null); } catch (LinkageError err) { cell = LinkCell.keep(8, null, err); } } try { return (String) ( (CallSite) (cell.get())).getTarget().invokeExact(arg0, arg1); } catch (Throwable t) { throw LinkCell.pass(t); }
	}

	private static String instanceValuePrefix(int arg0, long arg1) {
		LinkCell cell = LinkCell.cells.get(9); if (cell == null) { try { cell = LinkCell.keep(9, LinkCell.site(linkageBoot0(), MethodHandles.lookup(), "", linkageCode0()), null); } catch (LinkageError err) { cell = LinkCell.keep(9, null, err); } } try { return (String) ( (CallSite) (cell.get())).getTarget().invokeExact(arg0, arg1); } catch (Throwable t) { throw LinkCell.pass(t); }
	}

	private static MethodHandle linkageBoot2() {
		LinkCell cell = LinkCell.cells.get(10); if (cell == null) { try { cell = LinkCell.keep(10, MethodHandles.lookup().findStatic(AccessRewriter.class, "", linkageCode4()), null); } catch (ReflectiveOperationException e) { cell = LinkCell.keep(10, null, LinkCell.failure(e)); } catch (LinkageError err) { cell = LinkCell.keep(10, null, err); } }
		return (MethodHandle) cell.get();
	}

	private static MethodType linkageCode4() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}

	private static final class LinkCell {

		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(11);

		final Object value; final LinkageError error;

		LinkCell(Object value, LinkageError error) { this.value = value; this.error = error; }

		static LinkCell keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new LinkCell(value, error)); return cells.get(index); }

		Object get() { if (error != null) { throw error; } return value; }

		static Object site(MethodHandle boot, Object... args) { try { Object site = boot.invokeWithArguments(args); if (!(site instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) site).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); } return site; } catch (Error jvmErr) { throw jvmErr; } catch (Throwable t) { throw new BootstrapMethodError(t); } }

		static Object constant(MethodHandle boot, Object... args) { try { if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args)); } catch (Error jvmErr) { throw jvmErr; } catch (Throwable t) { throw new BootstrapMethodError(t); } }

		static LinkageError failure(ReflectiveOperationException exc) { if (exc.getCause() instanceof LinkageError) { return (LinkageError) exc.getCause(); } LinkageError err = new IncompatibleClassChangeError((exc.getMessage())); if (exc instanceof IllegalAccessException) { err = new IllegalAccessError((exc.getMessage())); } if (exc instanceof NoSuchMethodException) { err = new NoSuchMethodError((exc.getMessage())); } if (exc instanceof NoSuchFieldException) { err = new NoSuchFieldError((exc.getMessage())); } err.initCause(exc.getCause() == null ? exc : exc.getCause()); return err; }

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}
}
