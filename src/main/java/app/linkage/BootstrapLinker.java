/*
 * Responds to a left-button change event by opening a save dialog whose suggested file name comes
 * from a lazily linked string lookup, then hands the chosen full path to the owning BookmarkPanel.
 * Behind that lookup sits a reflective linker: long keys select entries in two parallel five-slot
 * tables, where decodeIndex turns an encoded string into plain text once, and resolveClass,
 * resolveField and resolveMethod replace the entry with the Class, Field or Method it names.
 * bootstrap builds mutable call sites whose first call resolves a method handle for the trailing
 * key, rebinds the site to it and forwards the call. The nested LinkCell class caches three lazily
 * built linkage objects, or the error from building them, in fixed slots so later calls reuse the
 * same outcome.
 */
package app.linkage;

import java.awt.FileDialog;
import java.awt.Frame;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

class BootstrapLinker implements ChangeListener {
   final BookmarkPanel owner;
   /**
    * Per-index entries: a String placeholder until resolveClass, resolveField or resolveMethod
    * swaps in the Class, Field or Method; decodeIndex only decodes indexes whose entry is still a
    * String.
    */
   private static final Object[] resolved = new Object[5];
   /**
    * Plain text for each index, filled by decodeIndex at most once per index; a non-null slot here
    * makes decodeIndex return early.
    */
   private static final String[] encoded = new String[5];

   static {
      // Must run before any lookup, because decodeIndex and the resolvers read the tables it
      // fills.
      initTables();
   }

   BootstrapLinker(BookmarkPanel panel) {
      this.owner = panel;
   }

   @Override
   public void onChange(int mouseX, int mouseY, int button) {
      // Only button 0 opens the dialog; other buttons are ignored.
      if (button == 0) {
         FileDialog dialog = new FileDialog((Frame)null);
         dialog.setFile(linkedSite(305, 306464149473492L));
         // Mode 1 is FileDialog.SAVE, so the user may name a file that does not exist yet.
         dialog.setMode(1);
         // For a FileDialog, setVisible blocks until the user confirms or cancels.
         dialog.setVisible(true);
         // getFile returns null on cancel, in which case nothing is passed on.
         if (dialog.getFile() != null) {
            String path = dialog.getDirectory() + dialog.getFile();
            BookmarkPanel.handleFileChosen(this.owner, path);
         }

      }
   }

   // Decodes the string table entry selected by the key, once, and returns its index.
   private static int decodeIndex(long key) {
      // The top 18 bits of the key give the table index; for example a key of 3L << 46 selects
      // index 3. Keys must keep this within 0 to 4 for the five-slot arrays.
      int index = (int)(key >>> 46);
      // Already decoded: each index is decoded at most once.
      if(encoded[index] != null) {
         return index;
      } else {
         Object raw = resolved[index];
         // Entries already resolved to a Class, Field or Method have nothing to decode.
         if(!(raw instanceof String)) {
            return index;
         } else {
            int selector;
            // Bits 42 to 47 of the key, a value from 0 to 63, pick the shift through this fixed
            // table; 63 falls to the default branch.
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               selector = 57;
               break;
            case 1:
               selector = 34;
               break;
            case 2:
               selector = 12;
               break;
            case 3:
               selector = 17;
               break;
            case 4:
               selector = 58;
               break;
            case 5:
               selector = 51;
               break;
            case 6:
               selector = 62;
               break;
            case 7:
               selector = 18;
               break;
            case 8:
               selector = 44;
               break;
            case 9:
               selector = 42;
               break;
            case 10:
               selector = 37;
               break;
            case 11:
               selector = 29;
               break;
            case 12:
               selector = 16;
               break;
            case 13:
               selector = 26;
               break;
            case 14:
               selector = 46;
               break;
            case 15:
               selector = 41;
               break;
            case 16:
               selector = 6;
               break;
            case 17:
               selector = 8;
               break;
            case 18:
               selector = 43;
               break;
            case 19:
               selector = 3;
               break;
            case 20:
               selector = 36;
               break;
            case 21:
               selector = 31;
               break;
            case 22:
               selector = 21;
               break;
            case 23:
               selector = 40;
               break;
            case 24:
               selector = 45;
               break;
            case 25:
               selector = 20;
               break;
            case 26:
               selector = 39;
               break;
            case 27:
               selector = 7;
               break;
            case 28:
               selector = 52;
               break;
            case 29:
               selector = 10;
               break;
            case 30:
               selector = 14;
               break;
            case 31:
               selector = 2;
               break;
            case 32:
               selector = 9;
               break;
            case 33:
               selector = 25;
               break;
            case 34:
               selector = 5;
               break;
            case 35:
               selector = 23;
               break;
            case 36:
               selector = 55;
               break;
            case 37:
               selector = 54;
               break;
            case 38:
               selector = 61;
               break;
            case 39:
               selector = 19;
               break;
            case 40:
               selector = 49;
               break;
            case 41:
               selector = 35;
               break;
            case 42:
               selector = 0;
               break;
            case 43:
               selector = 24;
               break;
            case 44:
               selector = 13;
               break;
            case 45:
               selector = 22;
               break;
            case 46:
               selector = 4;
               break;
            case 47:
               selector = 1;
               break;
            case 48:
               selector = 47;
               break;
            case 49:
               selector = 38;
               break;
            case 50:
               selector = 53;
               break;
            case 51:
               selector = 56;
               break;
            case 52:
               selector = 27;
               break;
            case 53:
               selector = 32;
               break;
            case 54:
               selector = 48;
               break;
            case 55:
               selector = 50;
               break;
            case 56:
               selector = 60;
               break;
            case 57:
               selector = 63;
               break;
            case 58:
               selector = 11;
               break;
            case 59:
               selector = 33;
               break;
            case 60:
               selector = 15;
               break;
            case 61:
               selector = 59;
               break;
            case 62:
               selector = 30;
               break;
            default:
               selector = 28;
            }

            int shift = selector;
            int[] mask = new int[6];

            // The low 42 bits hold six 7-bit groups, read from the most significant (i = 0, bits
            // 35 to 41) down; each has the shift subtracted modulo 128. For example a group of 5
            // with shift 12 gives -7, wrapped to 121.
            for(int i = 0; i < 6; ++i) {
               int part = (int)(key >>> 7 * (5 - i) & 127L);
               part -= shift;
               if(part < 0) {
                  part += 128;
               }

               mask[i] = part;
            }

            char[] chars = ((String)raw).toCharArray();

            // Characters are XORed with the six mask values in rotation, so character 6 reuses
            // mask[0]; a zero mask value stops decoding there and leaves the remaining characters
            // unchanged.
            for(int i = 0; i < chars.length; ++i) {
               int bits = mask[i % mask.length];
               if(bits == 0) {
                  break;
               }

               chars[i] ^= bits;
            }

            // The source String stays in resolved, so the resolvers can still tell the entry is
            // unresolved.
            encoded[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Index 1 is preset with both the int primitive class and a name, so resolveClass returns
    * Integer.TYPE without any Class.forName call; the other four slots get String entries, which
    * the resolvers treat as not yet resolved.
    */
   private static void initTables() {
      resolved[0] = "";
      resolved[1] = Integer.TYPE;
      encoded[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = "";
   }

   /**
    * Returns the class named by the decoded text at the key's index, loading it with Class.forName
    * on first use and caching the Class in resolved so later calls skip the load. A load failure
    * becomes a RuntimeException carrying only the exception's text, not the exception itself.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object entry = resolved[index];
      try {
         if(entry instanceof String) {
            Class type = Class.forName(encoded[index]);
            resolved[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)entry;
   }

   /**
    * Matches only fields declared directly on owner, by exact name and identical type; returns
    * null when none match.
    */
   private static Field findField(Class owner, String name, Class type) {
      for(Field field : owner.getDeclaredFields()) {
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Searches owner, then its superinterfaces depth-first in declaration order; superclasses are
    * not visited here.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, type);
               if(inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Spec format: declaring-class key, field name and field-type key, separated by the character
    * with code 8; both keys are base-36 longs resolved through resolveClass.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object entry = resolved[index];
      if(entry instanceof String) {
         String spec = encoded[index];
         int first = spec.indexOf(8);
         Class declaring = resolveClass(Long.parseLong(spec.substring(0, first), 36));
         int nameStart = first + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, nameEnd);
         int typeStart = nameEnd + 1;
         Class type = resolveClass(Long.parseLong(spec.substring(typeStart), 36));

         // Each class is checked, then that class's interfaces, before moving to its superclass;
         // the first match is cached in resolved, and the walk ends with an exception after
         // java.lang.Object has been checked.
         Class current = declaring;
         while(true) {
            Field field = findField(current, name, type);
            if(field != null) {
               resolved[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                  if(inherited != null) {
                     resolved[index] = inherited;
                     return inherited;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(declaring.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // Interfaces and primitive types have no superclass, so the walk continues from the
            // class under a fixed key instead of stopping.
            if(current == null) {
               current = resolveClass(271363114283157L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   /**
    * Requires identical name, return type and parameter types in order; only methods declared
    * directly on owner are checked, and null means no match.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for(Method method : owner.getDeclaredMethods()) {
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declared = method.getParameterTypes();
            if(declared.length == parameterCount) {
               int i = 0;

               while(true) {
                  if(i >= parameterCount) {
                     return method;
                  }

                  if(declared[i] != parameterTypes[i]) {
                     break;
                  }

                  ++i;
               }
            }
         }
      }

      return null;
   }

   /**
    * Same depth-first interface walk as findFieldInHierarchy, applied to methods.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if(inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Spec format: declaring-class key, method name, then one base-36 class key per parameter and a
    * final one for the return type, each type key followed by the code-8 separator.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object entry = resolved[index];
      if(entry instanceof String) {
         String spec = encoded[index];
         int first = spec.indexOf(8);
         Class declaring = resolveClass(Long.parseLong(spec.substring(0, first), 36));
         int nameStart = first + 1;
         int nameEnd = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, nameEnd);
         // Counts the separators after the name, which equals the number of type keys. With two
         // parameters and a return type there are three separators after the name: the loop runs
         // four times, exits when indexOf returns -1, and leaves typeCount 3, so parameterCount is
         // 2.
         int typeCount = -1;
         int cursor = nameEnd;

         do {
            ++typeCount;
            ++cursor;
         } while((cursor = spec.indexOf(8, cursor)) > -1);

         Class[] parameterTypes = new Class[typeCount - 1];
         int parameterCount = typeCount - 1;
         Class type = null;
         int start = nameEnd + 1;

         // The last type in the spec is the return type.
         for(int i = 0; i < typeCount; ++i) {
            int end = spec.indexOf(8, start);
            type = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if(i < parameterCount) {
               parameterTypes[i] = type;
            }

            start = end + 1;
         }

         // The first pass walks only the superclass chain up to java.lang.Object, so a method
         // found on a class is taken before any interface method with the same signature.
         Class current = declaring;

         while(true) {
            Method method = findMethod(current, name, type, parameterCount, parameterTypes);
            if(method != null) {
               resolved[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               current = resolveClass(271363114283157L);
               continue;
            }
         }

         // The second pass visits the interfaces of every class on the same chain, recursing into
         // superinterfaces, and caches the first match.
         Class searched = declaring;

         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method inherited = findMethodInHierarchy(interfaces[i], name, type, parameterCount, parameterTypes);
                  if(inherited != null) {
                     resolved[index] = inherited;
                     return inherited;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            if((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(271363114283157L);
            }
         }

         // Neither pass found a match; the message lists the declaring class, return type, name
         // and parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(declaring.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < parameterCount; ++i) {
            message.append(parameterTypes[i].getName());
            if(i + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)entry;
      }
   }

   /**
    * The first character of kindName picks the handle: codes 221, 239, 170 and 86 resolve a Field
    * and yield a getter, setter, static getter or static setter in that order; 209 gives a virtual
    * handle, 218 a static one, and any other code a special handle with the lookup class as
    * caller.
    */
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String kindName, MethodType type, long key) {
      char kind = kindName.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         Class declaringClass;
         if(kind == 221 || kind == 239 || kind == 170 || kind == 86) {
            field = resolveField(key);
            declaringClass = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if(kind == 221) {
               handle = lookup.findGetter(declaringClass, name, fieldType);
            } else if(kind == 239) {
               handle = lookup.findSetter(declaringClass, name, fieldType);
            } else if(kind == 170) {
               handle = lookup.findStaticGetter(declaringClass, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, name, fieldType);
            }
         } else {
            method = resolveMethod(key);
            declaringClass = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(kind == 209) {
               handle = lookup.findVirtual(declaringClass, name, methodType);
            } else if(kind == 218) {
               handle = lookup.findStatic(declaringClass, name, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, name, methodType, lookup.lookupClass());
            }
         }

         // Call sites pass the key as a trailing long, so a long parameter is inserted at the last
         // position of the call-site type and ignored, letting the handle accept the site's full
         // argument list.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         // The message names the resolved Field or Method when one was found, so it shows which
         // member failed to link.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Receives a call's arguments packed into an array with the long key last, plus the site the
    * call came through.
    */
   private static Object invokeLinked(Lookup lookup, MutableCallSite site, String kindName, MethodType type, Object[] arguments) {
      try {
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = resolveHandle(lookup, site, kindName, type, key);
         // Rebinding first means later calls through the site reach the member directly;
         // explicitCastArguments adapts boxed or differing types to the site's exact type.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The current call still needs its result, so it is forwarded by spreading the array back
         // into separate arguments, including the key the handle ignores.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Returns a site whose initial target collects all call arguments into an Object[] and passes
    * them, after the bound lookup, site, kindName and type, to the handle from invokeHandle, whose
    * type matches invokeLinked's signature.
    */
   private static CallSite bootstrap(Lookup lookup, String kindName, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle invoker = invokeHandle();
         MethodHandle target = invoker.asCollector(Object[].class, type.parameterCount());
         target = MethodHandles.insertArguments(target, 0, lookup, site, kindName, type);
         // Casts the collector's Object-typed parameters and return back to the exact call-site
         // type, which setTarget requires.
         target = MethodHandles.explicitCastArguments(target, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("").append(" : ").append(kindName).append(" : ").append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   /**
    * Throws the given Throwable unchecked through generic erasure; it never returns, and callers
    * write throw rethrow(...) only to satisfy flow analysis.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Looks up text for a slot and key through one shared call site, created on first use from
    * Strings.bootstrap with type (int, long) -> String and kept in cell 0. If creation fails with
    * a LinkageError, that error is cached and thrown again on every call.
    */
   private static String linkedSite(int slot, long key) {
      LinkCell cell = LinkCell.cells.get(0);
      if(cell == null) {
         try {
            cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", decodeType()}), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact static type (int, long) -> String, which the cast and the
         // primitive arguments supply.
         return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   /**
    * Handle to Strings.bootstrap, looked up once and cached in cell 1; a missing or inaccessible
    * method is stored as the matching LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
      LinkCell cell = LinkCell.cells.get(1);
      if(cell == null) {
         try {
            cell = LinkCell.keep(1, (Object)MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkCell.keep(1, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType decodeType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Handle to a static method of this class with invokeType's signature, cached in cell 2 with
    * the same error caching as bootstrapHandle.
    */
   private static MethodHandle invokeHandle() {
      LinkCell cell = LinkCell.cells.get(2);
      if(cell == null) {
         try {
            cell = LinkCell.keep(2, (Object)MethodHandles.lookup().findStatic(BootstrapLinker.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkCell.keep(2, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkCell.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType invokeType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Write-once holder for one lazily built linkage object or the LinkageError raised while
    * building it.
    */
   private static final class LinkCell {
      /**
       * Three slots: 0 for the string call site, 1 for the bootstrap handle, 2 for the invoke
       * handle.
       */
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null stores only the first cell offered; every caller, including one
       * that lost the race, gets the stored cell back.
       */
      static LinkCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkCell(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on every call, so a failed link fails the same way each time.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap method whose third argument is the expected call-site type; a
       * non-CallSite result or a target of another type is rejected. Errors pass through unchanged
       * and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object ... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap whose first of at least two parameters is a Lookup; the result goes
       * through an identity handle on the class in arguments[2], which casts it to that class.
       */
      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
       * is; otherwise later checks replace earlier ones, so IncompatibleClassChangeError remains
       * only for other exception types. The cause is the original cause, or the exception itself
       * when there is none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * Unchecked rethrow like rethrow above; it never returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
