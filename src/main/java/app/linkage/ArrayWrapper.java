/*
 * Wraps a type node as one more array dimension, passing stores, type visits, slot reads and
 * counts to the wrapped node and adding '[' to its descriptor. The static wrap factory picks the
 * result from the runtime kind of the value it is given.
 */
package app.linkage;

import java.util.List;
import java.util.Set;

public class ArrayWrapper extends TypeNode {
    private TypeNode inner;

    private ArrayWrapper(TypeNode nested) {
        this.inner = nested;
    }

    /**
     * A Holder is unwrapped, a TypeNode gets a new wrapper, and a non-constant NamedValue becomes
     * a NamedValue with the array descriptor of its own descriptor. Constants and any other kind
     * raise BytecodeException.
     */
    static Value wrap(Value base) throws BytecodeException {
        if ((Object) base instanceof Holder) {
            return ((Holder) (Object) base).unwrap();
        } else if (base instanceof TypeNode) {
            return new ArrayWrapper((TypeNode) base);
        } else if (base instanceof NamedValue && !base.isConstant()) {
            String arrayDesc = toArrayDescriptor(base.descriptor());
            return new NamedValue(arrayDesc);
        } else {
            throw new BytecodeException("bad AASTORE: " + base);
        }
    }

    @Override
    public void emitStore(Value source) {
        try {
            // Constant sources store nothing. The checked BytecodeException from the inner store
            // is rethrown unchecked because emitStore declares none.
            if (!source.isConstant()) {
                inner.emitStore(Holder.wrap(source));
            }
        } catch (BytecodeException e) {
            throw new RuntimeException("fatal: " + e);
        }
    }

    @Override
    public String descriptor() {
        String base = inner.descriptor();
        return toArrayDescriptor(base);
    }

    public TypeNode unwrap() {
        return inner;
    }

    @Override
    public Target getTarget() {
        return null;
    }

    @Override
    public boolean isWide() {
        return false;
    }

    /**
     * Example: "java.lang.String" gives "[Ljava/lang/String;" and "[I" gives "[[I". An empty
     * string throws StringIndexOutOfBoundsException at charAt(0).
     */
    public static String toArrayDescriptor(String desc) {
        if (desc.charAt(0) == '[') return "[" + desc;
        return "[L" + desc.replace('.', '/') + ";";
    }

    @Override
    public void visitType(String typeName, CacheRegistry registry) throws BytecodeException {
        typeName = Holder.toInternal(typeName);
        inner.visitType(typeName, registry);
    }

    @Override
    protected Slot peek(int index) {
        // Index 0 here reads inner slot 1, and so on, one position further along.
        return inner.peek(index + 1);
    }

    @Override
    public Value loadElement(int index) throws AccessException {
        return inner.loadElement(index + 1);
    }

    @Override
    public int countFrom(List<Value> seen, int index, CacheRegistry counts) throws AccessException {
        return inner.countFrom(seen, index, counts);
    }

    @Override
    String descriptorFor(Set<Value> active) {
        // Unlike descriptor(), this adds only '[' to whatever the inner node reports for the
        // active set.
        return "[" + inner.descriptorFor(active);
    }
}
