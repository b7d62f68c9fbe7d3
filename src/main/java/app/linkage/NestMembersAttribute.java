/*
 * Models a class-file NestMembers attribute: a two-byte count followed by that many two-byte
 * constant-pool indexes of member classes. remap rewrites every index into a target pool with
 * class renaming while keeping the layout, and the getters read the count and each index from the
 * raw data.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class NestMembersAttribute extends ClassAttribute {
   public static final String NAME = "NestMembers";

   NestMembersAttribute(ConstantPool pool, int length, DataInputStream input) throws IOException {
      super(pool, length, input);
   }

   private NestMembersAttribute(ConstantPool pool, byte[] info) {
      super(pool, "NestMembers", info);
   }

   @Override
   public ClassAttribute remap(ConstantPool pool, Map<String, String> classNames) {
      byte[] source = this.getData();
      // The copy has the same length because each index stays two bytes; only the values change.
      byte[] target = new byte[source.length];
      ConstantPool sourcePool = this.getConstantPool();
      int count = ByteUtil.readU2(source, 0);
      ByteUtil.writeU2(count, target, 0);
      int i = 0;

      for(int offset = 2; i < count; offset += 2) {
         int memberIndex = ByteUtil.readU2(source, offset);
         memberIndex = sourcePool.copyEntry(memberIndex, pool, classNames);
         ByteUtil.writeU2(memberIndex, target, offset);
         ++i;
      }

      return new NestMembersAttribute(pool, target);
   }

   public int getMemberCount() {
      return ByteUtil.readU2(this.data, 0);
   }

   public int getMember(int index) {
      // Member i sits after the count at byte 2 + 2i; for example member 0 is at offset 2 and
      // member 3 at offset 8.
      return ByteUtil.readU2(this.data, index * 2 + 2);
   }
}
