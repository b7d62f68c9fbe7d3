// Stand-in for the client's hidden string table and hidden icon table. The real texts and icons are hidden on
// purpose and stay hidden: get(id) gives a neutral placeholder made from the id alone, and bootstrap binds every
// (int,long)->String hidden-string site to get(int), the long dropped. The icon table's key site gives 0, and
// its resource site holds one blank white image, the default icon that IconRenderer falls back to (the name
// #289); every other name finds nothing. It decodes nothing.
package app.linkage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.imageio.ImageIO;

public final class Strings {

	private Strings() {
	}

	public static String get(int id) {
		return "#" + id;
	}

	static byte[] icon(String name) throws IOException {
		if (!name.equals(get(289))) {
			return null;
		}
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xFFFFFFFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) throws ReflectiveOperationException {
		if (type.equals(MethodType.methodType(int.class, long.class))) {
			return new ConstantCallSite(MethodHandles.dropArguments(MethodHandles.constant(int.class, 0), 0, long.class));
		}
		MethodHandle get = MethodHandles.lookup().findStatic(Strings.class, "get", MethodType.methodType(String.class, int.class));
		if (type.equals(MethodType.methodType(byte[].class, String.class, long.class))) {
			get = MethodHandles.lookup().findStatic(Strings.class, "icon", MethodType.methodType(byte[].class, String.class));
		}
		return new ConstantCallSite(MethodHandles.dropArguments(get, 1, long.class).asType(type));
	}
}
