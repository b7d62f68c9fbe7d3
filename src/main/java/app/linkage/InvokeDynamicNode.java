/*
 * Emits a member call that takes an Object and, optionally, a String array and an Object array.
 * The parameter part of the descriptor depends on whether extraTypes is set and whether varArgs is
 * true, and the return part comes from the target type. The emitted result is then passed on to
 * the named owner. Each emit method returns a count of loads that includes the extra argument
 * loads.
 */
package app.linkage;

class InvokeDynamicNode extends BaseInvokeNode {
  String memberName;

  @Override
  int emitCall(ReadContext t, String owner, CodeWriter cb, ReadContext[] params, ClassContext clazz) throws CodeException {
    cb.pushInt(0);
    cb.pushInt(0);

    int loads;
    if (this.extraTypes == null) {
      loads = 2;
    } else {
      // countArgs adds the loads needed for the extra String array on top of the two fixed pushes.
      loads = countArgs(cb) + 2;
    }



    if (this.varArgs) {
      loads += ArgEmitter.emitArgs(cb, params, 1);
    }
    String returnDesc = TypeNames.descriptorOf(t);
    // buildDescriptor supplies only the parenthesised parameter list, so the return descriptor
    // must be appended here to form a complete method descriptor.
    String descriptor = buildDescriptor() + returnDesc;

    cb.emitMember(this.owner, this.memberName, descriptor);
    cb.emit(CodeWriter.OWNER, owner, returnDesc);
    return loads;
  }

  private String buildDescriptor() {
    if (this.extraTypes == null) {
      return this.varArgs ? "(Ljava/lang/Object;[Ljava/lang/Object;)" : "(Ljava/lang/Object;)";
    }
    return this.varArgs ? "(Ljava/lang/Object;[Ljava/lang/String;[Ljava/lang/Object;)" : "(Ljava/lang/Object;[Ljava/lang/String;)";
  }

  @Override
  int emitEmptyCall(ReadContext t, String owner, CodeWriter cb, ClassContext clazz) throws CodeException {
    int loads = 1;

    String descriptor;
    if (this.extraTypes == null) {
      descriptor = "()";
    } else {
      descriptor = "([Ljava/lang/String;)";
      // A String array is the only parameter here, so its loads are added to the base count of 1.
      loads += countArgs(cb);
    }

    String returnDesc = TypeNames.descriptorOf(t);
    cb.emitMember(this.owner, this.memberName, descriptor + returnDesc);
    cb.emitOp(CodeWriter.OWNER, owner, returnDesc);
    return loads;
  }
}
