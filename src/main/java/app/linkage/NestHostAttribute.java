/*
 * Models a class-file NestHost attribute, whose data is a single two-byte constant-pool index of
 * the nest host class. remap copies that pool entry into another pool, applying the class-name
 * mapping, and builds a new attribute pointing at the copied index.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class NestHostAttribute extends ClassAttribute {
   public static final String NAME = "NestHost";

   NestHostAttribute(ConstantPool pool, int length, DataInputStream input) throws IOException {
      super(pool, length, input);
   }

   private NestHostAttribute(ConstantPool pool, int hostIndex) {
      // Two bytes hold the u2 host index written just below.
      super(pool, "NestHost", new byte[2]);
      ByteUtil.writeU2(hostIndex, this.getData(), 0);
   }

   @Override
   public ClassAttribute remap(ConstantPool pool, Map<String, String> classNames) {
      byte[] info = this.getData();
      int hostIndex = ByteUtil.readU2(info, 0);
      hostIndex = this.getConstantPool().copyEntry(hostIndex, pool, classNames);
      return new NestHostAttribute(pool, hostIndex);
   }

   public int getHostIndex() {
      return ByteUtil.readU2(this.data, 0);
   }
}
