package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

public class BooleanTag extends NumericTag {
   int index;

   public BooleanTag(int index, ConstantPool pool) {
      super('Z', pool);
      this.index = index;
   }

   public BooleanTag(boolean value, ConstantPool pool) {
      super('Z', pool);
      this.setValue(value);
   }

   public BooleanTag(ConstantPool pool) {
      super('Z', pool);
      this.setValue(false);
   }

   @Override
   Object toJavaValue(ClassLoader loader, CacheRegistry registry, Method method) {
      return this.getValue();
   }

   @Override
   Class<?> javaClass(ClassLoader loader) {
      return Boolean.TYPE;
   }

   public boolean getValue() {
      return this.constantPool.getInteger(this.index) != 0;
   }

   public void setValue(boolean value) {
      this.index = this.constantPool.addInteger(value? 1: 0);
   }

   @Override
   public String toString() {
      return this.getValue()? "true": "false";
   }

   @Override
   public void writeTo(TagOutput output) throws IOException {
      output.writeBoolean(this.getValue());
   }

   public void acceptVisitor(TagVisitor visitor) {
      visitor.visit(this);
   }
}
