package app.linkage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The methods the client's hooks have bound (ReflectLinker2.bindRegistry adds to it).
public class CategoryRegistry {

	final List<RegistryEntry> entries = new CopyOnWriteArrayList<>();
}
