package app.linkage;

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

public class ReflectLinker2 extends AbstractHook {

   private static final Object[] resolvedCache = new Object[5];
   private static final String[] symbolNames = new String[5];


   static {
      initSymbols();
   }

   public ReflectLinker2() {
      super(TypeConstants.REGISTRY);
   }

   void bindRegistry() {
      this.bind(App.instance.getState().categoryRegistry.entries, RegistryEntry.class, resolveSite(551, 316110781308838L));
   }

   public void bindAll() {
      this.bindRegistry();
   }

   // Decodes the symbol in the slot selected by the key once and caches the result.
   private static int decodeName(long key) {
      int slot = (int)(key >>> 46);
      if(symbolNames[slot] != null) {
         return slot;
      } else {
         Object encoded = resolvedCache[slot];
         if(!(encoded instanceof String)) {
            return slot;
         } else {
            byte offset = 0;
            switch((int)((key >>> 42 & 63L))) {
            case 0:
               offset = 16;
               break;
            case 1:
               offset = 38;
               break;
            case 2:
               offset = 39;
               break;
            case 3:
               offset = 1;
               break;
            case 4:
               offset = 0;
               break;
            case 5:
               offset = 60;
               break;
            case 6:
               offset = 63;
               break;
            case 7:
               offset = 41;
               break;
            case 8:
               offset = 17;
               break;
            case 9:
               offset = 19;
               break;
            case 10:
               offset = 4;
               break;
            case 11:
               offset = 37;
               break;
            case 12:
               offset = 8;
               break;
            case 13:
               offset = 26;
               break;
            case 14:
               offset = 52;
               break;
            case 15:
               offset = 58;
               break;
            case 16:
               offset = 14;
               break;
            case 17:
               offset = 51;
               break;
            case 18:
               offset = 24;
               break;
            case 19:
               offset = 25;
               break;
            case 20:
               offset = 22;
               break;
            case 21:
               offset = 9;
               break;
            case 22:
               offset = 35;
               break;
            case 23:
               offset = 34;
               break;
            case 24:
               offset = 61;
               break;
            case 25:
               offset = 36;
               break;
            case 26:
               offset = 56;
               break;
            case 27:
               offset = 44;
               break;
            case 28:
               offset = 11;
               break;
            case 29:
               offset = 2;
               break;
            case 30:
               offset = 32;
               break;
            case 31:
               offset = 59;
               break;
            case 32:
               offset = 47;
               break;
            case 33:
               offset = 30;
               break;
            case 34:
               offset = 46;
               break;
            case 35:
               offset = 10;
               break;
            case 36:
               offset = 21;
               break;
            case 37:
               offset = 33;
               break;
            case 38:
               offset = 62;
               break;
            case 39:
               offset = 48;
               break;
            case 40:
               offset = 6;
               break;
            case 41:
               offset = 18;
               break;
            case 42:
               offset = 29;
               break;
            case 43:
               offset = 53;
               break;
            case 44:
               offset = 20;
               break;
            case 45:
               offset = 5;
               break;
            case 46:
               offset = 49;
               break;
            case 47:
               offset = 42;
               break;
            case 48:
               offset = 7;
               break;
            case 49:
               offset = 55;
               break;
            case 50:
               offset = 15;
               break;
            case 51:
               offset = 50;
               break;
            case 52:
               offset = 57;
               break;
            case 53:
               offset = 27;
               break;
            case 54:
               offset = 3;
               break;
            case 55:
               offset = 54;
               break;
            case 56:
               offset = 43;
               break;
            case 57:
               offset = 12;
               break;
            case 58:
               offset = 31;
               break;
            case 59:
               offset = 28;
               break;
            case 60:
               offset = 13;
               break;
            case 61:
               offset = 45;
               break;
            case 62:
               offset = 23;
               break;
            default:
               offset = 40;
            }

            short shift = offset;
            int[] mask = new int[6];

            for(int index = 0; index < 6; ++index) {
               byte part = (byte)((int)((key >>> 7 * (5 - index) & 127L)) - shift % 256);
               if(part < 0) {
                  part += 128;
               }

               mask[index] = part;
            }

            char[] chars = ((String)encoded).toCharArray();

            for(int index = 0; index < chars.length; ++index) {
               byte bits = (byte)mask[index % mask.length];
               if(bits == 0) {
                  break;
               }

               chars[index] = (char)(chars[index] ^ bits);
            }

            symbolNames[slot] = new String(chars);
            return slot;
         }
      }
   }

   private static void initSymbols() {
      Object[] cache = resolvedCache;
      cache[0] = "";
      cache[1] = Integer.TYPE;
      symbolNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   private static Class resolveClass(long key) {
      Object resolved = null;
      int slot = decodeName(key);
      Object cached = resolvedCache[slot];

      try {
         if(cached instanceof String) {
            Class loaded = Class.forName(symbolNames[slot]);
            resolvedCache[slot] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return (Class)resolved;
   }

   private static Field findField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();
      Field[] candidates = fields;
      int count = fields.length;

      for(int index = 0; index < count; ++index) {
         Field field = candidates[index];
         if(field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
      Field field = findField(type, name, fieldType);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if(interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               field = findFieldInInterfaces(interfaces[index], name, fieldType);
               if(field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   // Resolves a field from an owner, name and type record separated by '\b', walking superclasses and interfaces.
   private static Field resolveField(long key) {
      int slot = decodeName(key);
      Object cached = resolvedCache[slot];
      if(cached instanceof String) {
         String symbol = symbolNames[slot];
         int separator = symbol.indexOf(8);
         Class owner = resolveClass(Long.parseLong(symbol.substring(0, separator), 36));
         int nameStart = separator + 1;
         separator = symbol.indexOf(8, nameStart);
         String name = symbol.substring(nameStart, separator);
         Class fieldType = resolveClass(Long.parseLong(symbol.substring(separator + 1), 36));
         Class current = owner;

         while(true) {
            Field field = findField(current, name, fieldType);
            if(field != null) {
               resolvedCache[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  field = findFieldInInterfaces(interfaces[index], name, fieldType);
                  if(field != null) {
                     resolvedCache[slot] = field;
                     return field;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(226666975832033L);
            }
         }

         String message = "NoSuchFieldException in " + owner.getName() + ' ' + fieldType.getName() + ' ' + name;
         throw new RuntimeException(message);
      } else {
         return (Field)cached;
      }
   }

   private static Method findMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = type.getDeclaredMethods();
      Method[] candidates = methods;
      int count = methods.length;

      for(int index = 0; index < count; ++index) {
         Method method = candidates[index];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if(declaredTypes.length == parameterCount) {
               boolean matches = true;

               for(int parameter = 0; parameter < parameterCount; ++parameter) {
                  if(declaredTypes[parameter] != parameterTypes[parameter]) {
                     matches = false;
                     break;
                  }
               }

               if(matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInInterfaces(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findMethod(type, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if(interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               method = findMethodInInterfaces(interfaces[index], name, returnType, parameterCount, parameterTypes);
               if(method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   // Resolves a method from an owner, name, parameter types and return type record separated by '\b'.
   private static Method resolveMethod(long key) {
      int slot = decodeName(key);
      Object cached = resolvedCache[slot];
      if(cached instanceof String) {
         CharSequence symbol = symbolNames[slot];
         int separator = ((String)symbol).indexOf(8);
         Class owner = resolveClass(Long.parseLong(((String)symbol).substring(0, separator), 36));
         int position = separator + 1;
         separator = ((String)symbol).indexOf(8, position);
         String name = ((String)symbol).substring(position, separator);
         short typeCount = -1;
         position = separator;

         do {
            ++typeCount;
            ++position;
         } while((position = ((String)symbol).indexOf(8, position)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         position = separator + 1;

         for(int index = 0; index < typeCount; ++index) {
            separator = ((String)symbol).indexOf(8, position);
            returnType = resolveClass(Long.parseLong(((String)symbol).substring(position, separator), 36));
            if(index < parameterCount) {
               parameterTypes[index] = returnType;
            }

            position = separator + 1;
         }

         Class current = owner;

         Method method;
         while(true) {
            method = findMethod(current, name, returnType, parameterCount, parameterTypes);
            if(method != null) {
               resolvedCache[slot] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(226666975832033L);
               continue;
            }
         }

         current = owner;

         while(true) {
            Class[] interfaces;
            if((interfaces = current.getInterfaces()) != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  method = findMethodInInterfaces(interfaces[index], name, returnType, parameterCount, parameterTypes);
                  if(method != null) {
                     resolvedCache[slot] = method;
                     return method;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(226666975832033L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int index = 0; index < parameterCount; ++index) {
            message.append(parameterTypes[index].getName());
            if(index + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   // The first character of the name picks a field getter/setter (static or not) or a virtual, static or special method handle.
   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Object field = null;
      Object method = null;
      MethodHandle handle = null;

      MethodHandle result;
      Object subject;
      try {
         if(kind != 211 && kind != 208 && kind != 244 && kind != 230) {
            method = resolveMethod(key);
            Class declaringClass = ((Method)method).getDeclaringClass();
            name = ((Method)method).getName();
            MethodType methodType = MethodType.methodType(((Method)method).getReturnType(), ((Method)method).getParameterTypes());
            if(kind == 76) {
               handle = lookup.findVirtual(declaringClass, name, methodType);
            } else if(kind == 214) {
               handle = lookup.findStatic(declaringClass, name, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, name, methodType, lookup.lookupClass());
            }

            result = MethodHandles.dropArguments(handle, ((MethodType)type).parameterCount() - 1, new Class[]{Long.TYPE});
            return result;
         }

         field = resolveField(key);
         subject = ((Field)field).getDeclaringClass();
         name = ((Field)field).getName();
         Class fieldType = ((Field)field).getType();
         if(kind == 211) {
            handle = lookup.findGetter((Class)subject, name, fieldType);
         } else if(kind == 208) {
            handle = lookup.findSetter((Class)subject, name, fieldType);
         } else if(kind == 244) {
            handle = lookup.findStaticGetter((Class)subject, name, fieldType);
         } else {
            handle = lookup.findStaticSetter((Class)subject, name, fieldType);
         }

         result = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
         return result;
      } catch (Exception e) {
         subject = field != null?((Field)field).toString():(method != null?((Method)method).toString():" null ");
         CharSequence message = (new StringBuilder()).append(e.getClass().getName()).append(" : ").append((String)subject).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = createHandle(lookup, site, name, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         Object result = handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
         return result;
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolveBootstrapCall().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
         return site;
      } catch (Exception e) {
         CharSequence message = (new StringBuilder()).append("").append(" : ").append(name).append(" : ").append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String resolveSite(int index, long key) {
      CallSiteCell cell = (CallSiteCell)CallSiteCell.cells.get(0);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(0, CallSiteCell.site(resolveBootstrapSite(), new Object[]{MethodHandles.lookup(), "", resolveSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(0, (Object)null, error);
         }
      }

      try {
         String result = (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
         return result;
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static MethodHandle resolveBootstrapSite() {
      CallSiteCell cell = (CallSiteCell)CallSiteCell.cells.get(1);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapSiteType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteCell.keep(1, (Object)null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapSiteType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType resolveSiteType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle resolveBootstrapCall() {
      CallSiteCell cell = (CallSiteCell)CallSiteCell.cells.get(2);
      if(cell == null) {
         try {
            cell = CallSiteCell.keep(2, MethodHandles.lookup().findStatic(ReflectLinker2.class, "", bootstrapCallType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteCell.keep(2, (Object)null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapCallType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class CallSiteCell {
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;


      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (CallSiteCell)null, new CallSiteCell(value, error));
         return (CallSiteCell)cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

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

      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               Object result = identity.invoke(bootstrap.invokeWithArguments(arguments));
               return result;
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
