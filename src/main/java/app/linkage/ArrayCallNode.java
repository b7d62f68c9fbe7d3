/*
 * Emits a call that passes one argument loaded from a local-variable slot. The slot is computed
 * from the parameter types that come before that argument. When there is no such argument, nothing
 * is emitted and 0 is returned.
 */
package app.linkage;

class ArrayCallNode extends AbstractNode {

  int argCount;
  
  int emitCall(ReadContext type, String methodName, CodeWriter cb, ReadContext[] paramTypes, ClassContext ctx) throws CodeException {
    // There is nothing to load when the parameter array is missing or argCount does not index into
    // it, so no code is emitted.
    if (paramTypes == null || argCount >= paramTypes.length) {
      return 0; 
    }
    else {
      cb.pushInt(0);
      // For example, argCount 2 with parameter types {LONG, INT} on an instance method gives 1 + 2
      // + 1 = 4.
      int slot = countSlots(argCount, paramTypes, false);
      slot = cb.emitLoadValue(slot, type);
      cb.emit(CodeWriter.OWNER, methodName, TypeNames.descriptorOf(type));
      return slot + 1;
    } 
  }
  
  // Long and double values take two local slots, everything else one.
  static int countSlots(int argCount, ReadContext[] paramTypes, boolean isStatic) {
    ReadContext l_type = ReadContext.LONG;
    ReadContext d_type = ReadContext.DOUBLE;
    // Slot 0 holds the receiver for instance methods, so counting starts at 1 unless isStatic is
    // true.
    int slot = isStatic ? 0 : 1;
    
    for (int i = 0; i < argCount; i++) {
      
      ReadContext t = paramTypes[i];
      // This is an identity comparison, so only the shared LONG and DOUBLE constants count as
      // two-slot types.
      if (t == l_type || t == d_type) {
        slot += 2;
      }
      else {
        slot++;
      } 
    } 
    return slot;
  }

  int emitEmptyCall(ReadContext type, String methodName, CodeWriter cb, ClassContext ctx) throws CodeException {
    return 0;
  }
}
