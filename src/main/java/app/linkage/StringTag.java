package app.linkage;

class StringTag extends Tag {
   private String value;


   StringTag(String value) {
      this.value = value;
   }

   void writeTo(Context context) throws ParseError {
      context.writeString(this.value);
   }

   int parseValue(ConstantPool pool, ReadContext opcode) {
      try {
         return this.applyValue(pool, opcode, Context.parse(this.value, new TagStream()));

      } catch (ParseError e) {
         return 0;
      }
   }

}
