/*
 * Emits a fixed double value into generated code, either with a leading int 0 before the store or
 * without it. It can also add the double to a constant pool when asked for in a DOUBLE context.
 */
package app.linkage;

class DoubleConstant extends AbstractNode {

  double value;
  
  DoubleConstant(double value) {
    this.value = value;
  }

  void checkType(String e) throws CodeException {
    if (!e.equals(""))
      throw new CodeException("type mismatch");
  }

  int emitCall(ReadContext t, String owner, CodeWriter cb, ReadContext[] params, ClassContext clazz) throws CodeException {
    cb.pushInt(0);
    cb.emitDouble(this.value);
    cb.emit(CodeWriter.OWNER, owner, TypeNames.descriptorOf(t));
    return 3;
  }

  int emitEmptyCall(ReadContext t, String resultClass, CodeWriter cb, ClassContext clazz) throws CodeException {
    cb.emitDouble(this.value);
    cb.emitOp(CodeWriter.OWNER, resultClass, TypeNames.descriptorOf(t));
    return 2;
  }
  
  int loadConstant(TagReader u, ReadContext context) {
    // The value is added to the pool only in a DOUBLE context. In any other context nothing is
    // added and 0 is returned.
    return (context == ReadContext.DOUBLE) ? u.addDouble(this.value) : 0;
  }
}
