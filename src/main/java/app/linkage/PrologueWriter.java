/*
 * Rewrites a call site so the values on the operand stack are saved into fresh local variables and
 * then reloaded around an invokestatic of a generated method reference. buildPrologue produces two
 * byte sequences once per frame: the prologue stores each argument and then the object beneath
 * them into locals past the method's existing ones, and the epilogue loads them back. emitCall
 * creates the method reference on first use and hands off to emitInvoke to splice the code in.
 */
package app.linkage;

public class PrologueWriter extends MethodWriter2 {
   protected ReadContext[] exceptionTypes;
   protected int maxStack;
   protected int initialLocals;
   protected byte[] prologue;
   protected byte[] epilogue;

   public PrologueWriter(ClassContext context, MethodInfo original, MethodInfo replacement) throws AccessException {
      super(context, original, replacement);
      this.methodDescriptor = original.getInfo().getDescriptor();
      this.exceptionTypes = original.getParameterTypes();
      this.maxStack = 0;
      this.initialLocals = 0;
      this.epilogue = null;
      this.prologue = null;
   }

   @Override
   public void resetFrame(ConstantPool pool, AttributeLookup attribute) {
      super.resetFrame(pool, attribute);
      this.maxStack = 0;
      // New locals begin just past the frame's max locals, so saved values never overwrite
      // existing ones.
      this.initialLocals = attribute.getMaxLocals();
      this.epilogue = null;
      this.prologue = null;
   }

   protected int emitCall(int opcode, int position, CodeEmitter emitter, int typeIndex, ConstantPool pool) throws BytecodeException {
      // A zero index means no reference yet; it is built once from the parameter types with a void
      // return, with the owner class name passed to DescriptorUtil.insertParameter.
      if(this.methodRefIndex == 0) {
         String parameters = DescriptorUtil.parametersOf(this.exceptionTypes) + 'V';
         String descriptor = DescriptorUtil.insertParameter(this.ownerClassName, parameters);
         int nameAndType = pool.addNameAndType(targetMethodName, descriptor);
         this.methodRefIndex = pool.addMethodRef(pool.addClass(this.targetClassName), nameAndType);
         this.constPool = pool;
      }

      if(this.prologue == null) {
         this.buildPrologue(this.exceptionTypes, pool);
      }

      return this.emitInvoke(position, emitter);
   }

   protected int emitInvoke(int position, CodeEmitter emitter) throws BytecodeException {
      emitter.moveTo(position);
      emitter.insert(this.prologue);
      emitter.insert(this.epilogue);
      // Three bytes: the invokestatic opcode and its two-byte constant-pool index.
      int gap = emitter.insertGap(3);
      // 184 is the invokestatic opcode
      emitter.writeByte(184, gap);
      emitter.writeShort(this.methodRefIndex, gap + 1);
      emitter.insert(this.epilogue);
      return emitter.next();
   }

   public int getMaxStack() {
      return this.maxStack;
   }

   protected void buildPrologue(ReadContext[] types, ConstantPool pool) {
      CodeWriter prologueCode = new CodeWriter(pool, 0, 0);
      CodeWriter epilogueCode = new CodeWriter(pool, 0, 0);
      int slot = this.initialLocals;
      int count = types == null?0:types.length;
      epilogueCode.loadObject(slot);
      this.pushArguments(prologueCode, epilogueCode, 0, count, types, slot + 1);
      prologueCode.storeObject(slot);
      this.prologue = prologueCode.getCode();
      this.epilogue = epilogueCode.getCode();
   }

   // Loads run in argument order, stores in reverse order, each at the slot its load used.
   private void pushArguments(CodeWriter prologueCode, CodeWriter epilogueCode, int index, int count, ReadContext[] types, int slot) {
      if(index < count) {
         this.pushArguments(prologueCode, epilogueCode, index + 1, count, types, slot + epilogueCode.loadLocal(slot, types[index]));
         prologueCode.storeLocal(slot, types[index]);
      } else {
         // End of recursion: maxStack counts the slots used, the saved object plus each argument's
         // size. If each loadLocal returns 1, two arguments with initialLocals 4 use slots 4 to 6
         // and give 3.
         this.maxStack = slot - this.initialLocals;
      }
   }
}
