package app.linkage;

// What a constant or a stack-map value needs from the pool it is written against.
interface TagReader {
	int addDouble(double value);

	int addClass(String className);
}
