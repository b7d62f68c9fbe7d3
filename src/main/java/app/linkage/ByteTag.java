package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

public class ByteTag extends NumericTag {
   int index;

   public ByteTag(int index, ConstantPool pool) {
      super('B', pool);
      this.index = index;
   }

   public ByteTag(byte value, ConstantPool pool) {
      super('B', pool);
      this.setValue(value);
   }

   public ByteTag(ConstantPool pool) {
      super('B', pool);
      this.setValue((byte)0);
   }

   @Override
   Object toJavaValue(ClassLoader loader, CacheRegistry registry, Method method) {
      return this.getValue();
   }

   @Override
   Class<?> javaClass(ClassLoader loader) {
      return Byte.TYPE;
   }

   public byte getValue() {
      return (byte) this.constantPool.getInteger(this.index);
   }

   public void setValue(byte value) {
      this.index = this.constantPool.addInteger(value);
   }

   @Override
   public String toString() {
      return Byte.toString(this.getValue());
   }

   @Override
   public void writeTo(TagOutput output) throws IOException {
      output.writeByte(this.getValue());
   }

   public void acceptVisitor(TagVisitor visitor) {
      visitor.visit(this);
   }
}
