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

import org.lwjgl.input.Keyboard;

class KeyActionHandler implements ChangeListener {
   final KeyAction action;
   final InputEvent target;
   final Client owner;


   KeyActionHandler(Client owner, KeyAction action, InputEvent target) {
      this.owner = owner;
      this.action = action;
      this.target = target;
   }

   @Override
   public void onChange(int mouseX, int mouseY, int button) {
      if(button == 1) {
         if(!this.action.isRunning()) {
            this.target.pushAttributes();
            Client.showNotification(this.owner, Client.getView(this.owner).getContent(), linkSite(809, 317722648746005L), this.target.getTitle(), 1000L);
         }
      } else if(button == 0) {
         // 42 is the left shift key
         if(Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
            this.action.run();
         } else {
            GameClient.getNetworkHandler().sendPacket(this.target);
         }
      }

   }

   private static final Object[] constantCache = new Object[5];
   private static final String[] stringCache = new String[5];



   // Decodes the cached string for the key in place with a key-derived XOR mask.
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46);
      if(stringCache[index] != null) {
         return index;
      } else {
         Object cached = constantCache[index];
         if(!(cached instanceof String)) {
            return index;
         } else {
            int shift = 0;
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 6;
               break;
            case 1:
               shift = 36;
               break;
            case 2:
               shift = 13;
               break;
            case 3:
               shift = 26;
               break;
            case 4:
               shift = 14;
               break;
            case 5:
               shift = 40;
               break;
            case 6:
               shift = 10;
               break;
            case 7:
               shift = 7;
               break;
            case 8:
               shift = 44;
               break;
            case 9:
               shift = 27;
               break;
            case 10:
               shift = 15;
               break;
            case 11:
               shift = 51;
               break;
            case 12:
               shift = 62;
               break;
            case 13:
               shift = 9;
               break;
            case 14:
               shift = 20;
               break;
            case 15:
               shift = 19;
               break;
            case 16:
               shift = 42;
               break;
            case 17:
               shift = 32;
               break;
            case 18:
               shift = 63;
               break;
            case 19:
               shift = 16;
               break;
            case 20:
               shift = 38;
               break;
            case 21:
               shift = 50;
               break;
            case 22:
               shift = 2;
               break;
            case 23:
               shift = 49;
               break;
            case 24:
               shift = 21;
               break;
            case 25:
               shift = 28;
               break;
            case 26:
               shift = 58;
               break;
            case 27:
               shift = 0;
               break;
            case 28:
               shift = 18;
               break;
            case 29:
               shift = 25;
               break;
            case 30:
               shift = 45;
               break;
            case 31:
               shift = 8;
               break;
            case 32:
               shift = 53;
               break;
            case 33:
               shift = 41;
               break;
            case 34:
               shift = 3;
               break;
            case 35:
               shift = 57;
               break;
            case 36:
               shift = 54;
               break;
            case 37:
               shift = 31;
               break;
            case 38:
               shift = 47;
               break;
            case 39:
               shift = 23;
               break;
            case 40:
               shift = 24;
               break;
            case 41:
               shift = 11;
               break;
            case 42:
               shift = 48;
               break;
            case 43:
               shift = 1;
               break;
            case 44:
               shift = 43;
               break;
            case 45:
               shift = 60;
               break;
            case 46:
               shift = 33;
               break;
            case 47:
               shift = 59;
               break;
            case 48:
               shift = 29;
               break;
            case 49:
               shift = 4;
               break;
            case 50:
               shift = 37;
               break;
            case 51:
               shift = 30;
               break;
            case 52:
               shift = 46;
               break;
            case 53:
               shift = 56;
               break;
            case 54:
               shift = 39;
               break;
            case 55:
               shift = 22;
               break;
            case 56:
               shift = 55;
               break;
            case 57:
               shift = 35;
               break;
            case 58:
               shift = 52;
               break;
            case 59:
               shift = 61;
               break;
            case 60:
               shift = 34;
               break;
            case 61:
               shift = 12;
               break;
            case 62:
               shift = 5;
               break;
            default:
               shift = 17;
            }

            int offset = shift;
            int[] mask = new int[6];

            for(int i = 0; i < mask.length; ++i) {
               int part = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if(part < 0) {
                  part += 128;
               }

               mask[i] = part;
            }

            char[] chars = ((String)cached).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int bits = mask[i % mask.length];
               if(bits == 0) {
                  break;
               }

               chars[i] ^= bits;
            }

            stringCache[index] = new String(chars);
            return index;
         }
      }
   }

   static {
      constantCache[0] = "";
      constantCache[1] = Integer.TYPE;
      stringCache[1] = "java/lang/Integer";
      constantCache[2] = "";
      constantCache[3] = "";
      constantCache[4] = "";
   }

   private static Class resolveClass(long key) {
      Object placeholder = null;
      int index = decodeIndex(key);
      Object cached = constantCache[index];

      Class type;
      try {
         if(cached instanceof String) {
            type = Class.forName(stringCache[index]);
            constantCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class)cached;
      return type;
   }

   private static Field findField(Class owner, String name, Class type) {
      Field[] fields;
      int count = (fields = owner.getDeclaredFields()).length;

      for(int i = 0; i < count; ++i) {
         Field field = fields[i];
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field;
      if((field = findField(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if((field = findFieldInHierarchy(interfaces[i], name, type)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   // The descriptor holds its parts separated by backspace characters.
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached;
      if((cached = constantCache[index]) instanceof String) {
         String descriptor = stringCache[index];
         int separator = descriptor.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int nameStart = separator + 1;
         separator = descriptor.indexOf('\b', nameStart);
         String name = descriptor.substring(nameStart, separator);
         Class type = resolveClass(Long.parseLong(descriptor.substring(separator + 1), 36));
         Class current = owner;

         Field field;
         Class[] interfaces;
         while((field = findField(current, name, type)) == null) {
            if((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  if((field = findFieldInHierarchy(interfaces[i], name, type)) != null) {
                     constantCache[index] = field;
                     return field;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(240061291563617L);
            }
         }

         constantCache[index] = field;
         return field;
      } else {
         return (Field)cached;
      }
   }

   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods;
      int count = (methods = owner.getDeclaredMethods()).length;

      for(int i = 0; i < count; ++i) {
         Method method = methods[i];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameters;
            if((parameters = method.getParameterTypes()).length == paramCount) {
               boolean matches = true;

               for(int j = 0; j < paramCount; ++j) {
                  if(parameters[j] != paramTypes[j]) {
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

   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method;
      if((method = findMethod(owner, name, returnType, paramCount, paramTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if((method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached;
      if((cached = constantCache[index]) instanceof String) {
         String descriptor = stringCache[index];
         int separator = descriptor.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int nameStart = separator + 1;
         separator = descriptor.indexOf('\b', nameStart);
         String name = descriptor.substring(nameStart, separator);
         int typeCount = -1;
         int position = separator;

         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf('\b', position)) > -1);

         Class[] paramTypes = new Class[typeCount - 1];
         // The last type listed is the return type.
         Class returnType = null;
         int start = separator + 1;

         int i;
         for(i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf('\b', start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if(i < paramTypes.length) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         Method method;
         while((method = findMethod(current, name, returnType, paramTypes.length, paramTypes)) == null) {
            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               current = resolveClass(240061291563617L);
               continue;
            }
         }

         if(method != null) {
            constantCache[index] = method;
            return method;
         }

         current = owner;

         while(true) {
            Class[] interfaces;
            if((interfaces = current.getInterfaces()) != null) {
               for(int j = 0; j < interfaces.length; ++j) {
                  if((method = findMethodInHierarchy(interfaces[j], name, returnType, paramTypes.length, paramTypes)) != null) {
                     constantCache[index] = method;
                     return method;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               current = resolveClass(240061291563617L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(i = 0; i < paramTypes.length; ++i) {
            message.append(paramTypes[i].getName());
            if(i + 1 < paramTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // The first character of the name selects the kind of member access.
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         boolean isField = kind == 163 || kind == 162 || kind == 100 || kind == 198;

         MethodHandle handle;
         if(isField) {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if(kind == 163) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if(kind == 162) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if(kind == 100) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(kind == 204) {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if(kind == 237) {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, lookup.lookupClass());
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         MethodHandle handle;
         site.setTarget(MethodHandles.explicitCastArguments(handle = createHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue()), type));
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = invokeBootstrap();
         handle = handle.asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, name, type});
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   @SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkSite(int index, long key) {
      String missing = null;
      CallSiteLink link;
      if((link = (CallSiteLink)CallSiteLink.cells.get(0)) == null) {
         try {
      link = CallSiteLink.keep(0, CallSiteLink.site(siteBootstrap(), new Object[]{MethodHandles.lookup(), "", linkSiteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            link = CallSiteLink.keep(0, missing, error);
         }
      }

      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
          throw CallSiteLink.pass(thrown);
      }
   }

   private static MethodHandle siteBootstrap() {
      CallSiteLink link = (CallSiteLink)CallSiteLink.cells.get(1);
      if(link == null) {
         try {
            link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", siteBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            link = CallSiteLink.keep(1, (Object)null, CallSiteLink.failure(error));
         } catch (LinkageError error) {
            link = CallSiteLink.keep(1, (Object)null, error);
         }
      }
      return (MethodHandle)link.get();
   }

   private static MethodType siteBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
   }

   private static MethodType linkSiteType() {
      return MethodType.methodType((Class)String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   private static MethodHandle invokeBootstrap() {
      CallSiteLink link = (CallSiteLink)CallSiteLink.cells.get(2);
      if(link == null) {
         try {
            link = CallSiteLink.keep(2, MethodHandles.lookup().findStatic(KeyActionHandler.class, "", invokeBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            link = CallSiteLink.keep(2, (Object)null, CallSiteLink.failure(error));
         } catch (LinkageError error) {
            link = CallSiteLink.keep(2, (Object)null, error);
         }
      }
      return (MethodHandle)link.get();
   }

   private static MethodType invokeBootstrapType() {
      return MethodType.methodType((Class)Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   private static final class CallSiteLink {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray(3);

      CallSiteLink(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLink keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (CallSiteLink)null, new CallSiteLink(value, error));
         return (CallSiteLink)cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object[] arguments) {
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

      static Object constant(MethodHandle bootstrap, Object[] arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               Class type = (Class)arguments[2];
               return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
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
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return (LinkageError)error;
         }
      }

	  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
		  throw (T) thrown;
	  }
   }
}
