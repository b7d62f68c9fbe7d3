/*
 * Provides int bit constants for class, field and method access and property flags, with the same
 * values as the JVM class-file flags and java.lang.reflect.Modifier. The static helpers test a
 * single bit, rewrite the three access bits, or clear bits by mask, so callers can edit a flags
 * word without touching its other bits.
 */
package app.linkage;

import java.lang.reflect.Modifier;

public class AccessFlags {
	public static final int PUBLIC       = 0x0001;
	public static final int PRIVATE      = 0x0002;
	public static final int PROTECTED    = 0x0004;
	public static final int STATIC       = 0x0008;
	public static final int FINAL        = 0x0010;
	public static final int SYNCHRONIZED = 0x0020;
	public static final int VOLATILE     = 0x0040;
	public static final int TRANSIENT    = 0x0080;
	public static final int VARARGS      = 0x0080; // same bits as TRANSIENT, meaning depends on context
	public static final int NATIVE       = 0x0100;
	public static final int INTERFACE    = 0x0200;
	public static final int ABSTRACT     = 0x0400;
	public static final int STRICT       = 0x0800;
	public static final int ANNOTATION   = 0x2000;
	public static final int ENUM         = 0x4000;

	public static boolean isPublic(int flags) {
		return (flags&PUBLIC) != 0;
	}
	
	public static boolean isPrivate(int flags) {
		return (flags&PRIVATE) != 0;
	}
	
	public static boolean isProtected(int flags) {
		return (flags&PROTECTED) != 0;
	}

	/**
	 * True only when none of the public, private and protected bits is set. For example, 0x0008
	 * (static alone) gives true and 0x0009 gives false.
	 */
	public static boolean isPackagePrivate(int flags) {
		return (flags&(PROTECTED|PRIVATE|PUBLIC)) == 0;
	}
	
	public static boolean isStatic(int flags) {
		return (flags&STATIC) != 0;
	}
	
	public static boolean isFinal(int flags) {
		return (flags&FINAL) != 0;
	}
	
	public static boolean isSynchronized(int flags) {
		return (flags&SYNCHRONIZED) != 0;
	}
	
	public static boolean isVolatile(int flags) {
		return (flags&VOLATILE) != 0;
	}
	
	public static boolean isTransient(int flags) {
		return (flags&TRANSIENT) != 0;
	}
	
	public static boolean isNative(int flags) {
		return (flags&NATIVE) != 0;
	}
	
	public static boolean isInterface(int flags) {
		return (flags&INTERFACE) != 0;
	}
	
	public static boolean isAbstract(int flags) {
		return (flags&ABSTRACT) != 0;
	}
	
	public static boolean isStrict(int flags) {
		return (flags&STRICT) != 0;
	}
	
	public static boolean isAnnotation(int flags) {
		return (flags&ANNOTATION) != 0;
	}
	
	public static boolean isEnum(int flags) {
		return (flags&ENUM) != 0;
	}

	/**
	 * Tests the same bit as isTransient, so a field's transient flag also reads as varargs here.
	 */
	public static boolean isVarargs(int flags) {
		return (flags&VARARGS) != 0;
	}
	
	/**
	 * Clears private and protected before setting public, so the word ends with one access bit and
	 * keeps the rest. For example, 0x0012 (private plus final) becomes 0x0011.
	 */
	public static int toPublic(int flags) {
		return (flags&~(PRIVATE|PROTECTED)) | PUBLIC;
	}

	public static int toProtected(int flags) {
		return (flags&~(PUBLIC|PRIVATE)) | PROTECTED;
	}
	
	public static int toPrivate(int flags) {
		return (flags&~(PUBLIC|PROTECTED)) | PRIVATE;
	}

	public static int clearAccess(int flags) {
		return flags&~(PUBLIC|PRIVATE|PROTECTED);
	}

	public static int clearFlags(int flags, int mask) {
		return flags&~mask;
	}
	
	/**
	 * Modifier.toString reads bit 0x0080 as transient, so a varargs method's flags print the word
	 * transient.
	 */
	public static String toModifierString(int flags) {
		return Modifier.toString(flags);
	}
}
