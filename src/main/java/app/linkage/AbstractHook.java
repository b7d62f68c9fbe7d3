package app.linkage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jdk.internal.org.objectweb.asm.ClassReader;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

// The base of the client's hooks: a class and its bytecode read as an ASM tree, for the hook to work on.
public abstract class AbstractHook {

	protected final Class hookClass;
	protected final ClassNode classNode = new ClassNode();

	protected AbstractHook(Class hookClass) {
		this.hookClass = hookClass;
		Callback.hooks.add(this);
		try (InputStream in = hookClass.getResourceAsStream("/" + hookClass.getName().replace('.', '/') + ".class")) {
			new ClassReader(in).accept(classNode, 0);
		} catch (IOException | RuntimeException e) {
			GameClient.logException(e);
		}
	}

	// adds an entry for each method of the hook's class that has the name (none where no method has it)
	protected <E> void bind(List<E> entries, Class<E> type, String name) {
		for (MethodNode method : classNode.methods) {
			if (method.name.equals(name)) {
				entries.add(type.cast(new RegistryEntry(hookClass, method.name, method.desc)));
			}
		}
	}
}
