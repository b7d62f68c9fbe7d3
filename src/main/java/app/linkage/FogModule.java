/*
 * Toggles render and player behaviour from four boolean settings: each tick it presses keys and,
 * while a speed effect is active, can apply an effect to the player. While haste above level 1 is
 * active, it cancels block rendering, pushes fog out to the 990–1000 range and refills zeroed fog
 * colour channels from the last colour seen outside that state. The setting labels come from
 * static helpers that each link a call site on first use, using a bootstrap method in Strings, and
 * keep that call site (or the linkage error) in a shared LinkageCache cell. A second group of
 * static helpers turns packed member specs in memberCache into Class, Field and Method objects and
 * builds method handles for call sites that rebind themselves to the resolved member after their
 * first call.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class FogModule extends Module3 {

   /**
    * Labels come from the matching name-site helpers, which run during field initialization, so
    * their call sites link while the first FogModule is being built.
    */
   private BooleanSetting primaryOption = BooleanSetting.createSimple(this, primaryNameSite(2804, 311182016799356L), true);
   private BooleanSetting fogOption = BooleanSetting.createSimple(this, fogNameSite(2805, 311182016799356L), true);
   private BooleanSetting autoOption = BooleanSetting.createSimple(this, autoNameSite(2806, 311182016799356L), true);
   /**
    * Unlike the other three, this option starts off and carries a second string from
    * densityNoteSite; it gates extra actions in both the fog branch and the speed branch of
    * onTick.
    */
   private BooleanSetting densityOption = BooleanSetting.createWithNote(this, densityNameSite(2807, 311182016799356L), false, densityNoteSite(2808, 311182016799356L));
   /**
    * Last fog colour seen on a frame where the haste override was not applied; each channel stays
    * 0 until such a frame occurs.
    */
   private float savedRed;
   private float savedGreen;
   private float savedBlue;
   // Encoded specs at first, replaced by the resolved Class, Field or Method once looked up
   private static final Object[] memberCache = new Object[5];
   // Decoded specs, indexed like memberCache
   private static final String[] memberSpecs = new String[5];

   static {
      // Fills memberCache before any resolver can read it, because the static initializer runs
      // before any static method is called.
      initLookupTable();
   }

   public FogModule() {
      super(Strings.get(2802), -256, Category.RENDER, Strings.get(2803));
      // Registers all four settings in the order they appear in the array.
      this.addSettings(new ConfigEntry[]{this.primaryOption, this.fogOption, this.autoOption, this.densityOption});
   }

   /**
    * Each check runs on its own, so several key presses can happen in one call; the player is
    * fetched again for each check.
    */
   public void onTick(UpdateEvent event) {
      if(this.primaryOption.getValue()) {
         GameClient.getPlayer().pressKey(9);
      }

      // Needs both options on; with densityOption at its default of false, this press never
      // happens.
      if(this.fogOption.getValue() && this.densityOption.getValue()) {
         GameClient.getPlayer().pressKey(15);
      }

      if(this.autoOption.getValue()) {
         EntityPhysicsHandle player = GameClient.getPlayer();
         // Acts only while the player has the speed effect; then key 2 is always pressed, and
         // densityOption adds the effect application before it.
         if(player.hasEffect(Potions.speed())) {
             if(this.densityOption.getValue()) {
                 EffectInstance effect = GameClient.getPlayer().getEffect(Potions.speed());
                 // Applies entry 2 of Potions.effects() at the player's position, with the
                 // duration reported by the current speed effect.
                 Potions.effects()[2].apply(player, player.getPosition(), effect.duration());
             }

            player.pressKey(2);
         }
      }

   }

   /**
    * Same condition as onRenderFog: the fog option must be on and the haste level must be above 1,
    * so level 2 passes and level 1 does not.
    */
   public void onBlockRender(BlockRenderEvent event) {
      EntityPhysicsHandle player = GameClient.getPlayer();
      if(this.fogOption.getValue() && player.hasEffect(Potions.haste()) && player.getEffect(Potions.haste()).level() > 1) {
         // Cancels the underlying Forge event and also sets the density on the wrapper to 0.1.
         event.getForgeEvent().setCancelled(true);
         event.setDensity(0.1F);
      }

   }

   /**
    * Each frame either overrides the fog or records its colour, never both, so the saved colour
    * always comes from a frame without the override.
    */
   public void onRenderFog(FogEvent event) {
      EntityPhysicsHandle player = GameClient.getPlayer();
      if(this.fogOption.getValue() && player.hasEffect(Potions.haste()) && player.getEffect(Potions.haste()).level() > 1) {
         // A start of 990 and an end of 1000 put the whole fog band far from the camera.
         GL11.glFogf(GL11.GL_FOG_START, 990.0F);
         GL11.glFogf(GL11.GL_FOG_END, 1000.0F);
         event.getRenderer().setEnabled(true);
         // Channels are patched one at a time: a frame reporting (0, 0.4, 0) gets red and blue
         // replaced and keeps green at 0.4.
         if(event.getRed() == 0.0F) {
            event.setRed(this.savedRed);
         }

         if(event.getGreen() == 0.0F) {
            event.setGreen(this.savedGreen);
         }

         if(event.getBlue() == 0.0F) {
            event.setBlue(this.savedBlue);
         }
      } else {
         // Colour is saved only in this branch, so the saved values reflect the last frame without
         // the haste override.
         this.savedRed = event.getRed();
         this.savedGreen = event.getGreen();
         this.savedBlue = event.getBlue();
      }

   }

   /**
    * Decodes the spec for the slot chosen by the key's top bits into memberSpecs and returns that
    * slot; each slot is decoded at most once, and slots whose cache entry is no longer a String
    * are skipped.
    */
   private static int decodeString(long key) {
       // The top 18 bits pick the slot, so a key of 3 * 2^46 selects slot 3; keys must land within
       // the five slots.
       int handle = (int) (key >>> 46);
       // This slot is already decoded, so later calls with the same slot return at once.
       if (memberSpecs[handle] != null) return handle;
       Object encoded = memberCache[handle];
       if (!(encoded instanceof String)) return handle;
       char[] data;
       long seed = key;
       int i;
       // Bits 42–47, a value from 0 to 63, pick an offset between 0 and 63 from this fixed table.
       switch ((int) ((seed >>> 42) & 63)) {
           case 0: i = 59; break;
           case 1: i = 25; break;
           case 2: i = 47; break;
           case 3: i = 0; break;
           case 4: i = 57; break;
           case 5: i = 18; break;
           case 6: i = 27; break;
           case 7: i = 30; break;
           case 8: i = 56; break;
           case 9: i = 31; break;
           case 10: i = 45; break;
           case 11: i = 58; break;
           case 12: i = 8; break;
           case 13: i = 44; break;
           case 14: i = 23; break;
           case 15: i = 13; break;
           case 16: i = 2; break;
           case 17: i = 53; break;
           case 18: i = 1; break;
           case 19: i = 37; break;
           case 20: i = 61; break;
           case 21: i = 62; break;
           case 22: i = 32; break;
           case 23: i = 43; break;
           case 24: i = 16; break;
           case 25: i = 48; break;
           case 26: i = 46; break;
           case 27: i = 41; break;
           case 28: i = 17; break;
           case 29: i = 3; break;
           case 30: i = 5; break;
           case 31: i = 24; break;
           case 32: i = 11; break;
           case 33: i = 39; break;
           case 34: i = 10; break;
           case 35: i = 7; break;
           case 36: i = 6; break;
           case 37: i = 60; break;
           case 38: i = 33; break;
           case 39: i = 49; break;
           case 40: i = 55; break;
           case 41: i = 42; break;
           case 42: i = 12; break;
           case 43: i = 28; break;
           case 44: i = 36; break;
           case 45: i = 20; break;
           case 46: i = 9; break;
           case 47: i = 29; break;
           case 48: i = 22; break;
           case 49: i = 35; break;
           case 50: i = 63; break;
           case 51: i = 52; break;
           case 52: i = 38; break;
           case 53: i = 15; break;
           case 54: i = 40; break;
           case 55: i = 50; break;
           case 56: i = 34; break;
           case 57: i = 14; break;
           case 58: i = 51; break;
           case 59: i = 4; break;
           case 60: i = 21; break;
           case 61: i = 19; break;
           case 62: i = 26; break;
           default: i = 54; break;
       }

       // The offset is kept in j because i is reused for each derived key.
       int j = i;
       int[] keys = new int[6];
       for (int k = 0; k < 6; k++) {
           // Key k takes the 7-bit field starting at bit 7*(5-k), so key 0 comes from bits 35–41
           // and key 5 from bits 0–6, and then the offset is subtracted.
           i = (int)((seed >>> 7 * (5 - k)) & 127) - j;
           // Wraps the difference into 0–127: a field of 10 with offset 59 gives 10 - 59 = -49,
           // plus 128 = 79.
           if (i < 0) i += 128;
           keys[k] = i;
       }

       data = ((String) encoded).toCharArray();
       for (int l = 0; l < data.length; l++) {
           // The six keys repeat, so character 7 uses keys[1].
           i = keys[l % keys.length];
           // A zero key stops decoding and leaves that character and every later one unchanged.
           if (i == 0) break;
           data[l] ^= i;
       }

       // Stored even when decoding stopped early; memberCache keeps its String, so the resolvers
       // can still tell that the slot is unresolved.
       memberSpecs[handle] = new String(data);
       return handle;
   }

    /**
     * Fills every slot before any lookup; the String slots are decoded on first use, while slot 1
     * is preset to the primitive int class so a lookup of it returns that class directly.
     */
    private static void initLookupTable() {
       Object[] table = memberCache;
       table[0] = "";
       table[1] = Integer.TYPE;
       memberSpecs[1] = "java/lang/Integer";
       table[2] = "";
       table[3] = "";
       table[4] = "";
    }

    /**
     * Turns a key into a Class through Class.forName on the decoded name, then caches the Class in
     * place of the String so later calls skip both decoding and loading.
     */
    private static Class resolveClass(long key) {
       Class resolved = null;
       int handle = decodeString(key);
       Object obj = memberCache[handle];
       try {
          if(obj instanceof String) {
             resolved = Class.forName(memberSpecs[handle]);
             memberCache[handle] = resolved;
             return resolved;
          }
       } catch (Exception e) {
          // Keeps only the exception's text, not the exception itself as a cause.
          throw new RuntimeException(e.toString());
       }
       // Reached when the slot already holds a Class; a slot holding a Field or Method would fail
       // this cast.
       return (Class)obj;
    }

    /**
     * Matches on name and exact field type among declared fields only, so inherited fields are not
     * seen here but private ones are.
     */
    private static Field findDeclaredField(Class<?> theClass, String name, Class type) {
       Field[] fields = theClass.getDeclaredFields();
       for(int i = 0; i < fields.length; ++i) {
          Field field = fields[i];
          if(field.getName().equals(name) && field.getType() == type) {
             return field;
          }
       }
       return null;
    }

   /**
    * Searches the class first and then its superinterfaces depth-first in declaration order,
    * returning the first match.
    */
   private static Field findFieldRecursive(Class<?> theClass, String name, Class type) {
      Field field = findDeclaredField(theClass, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = theClass.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findFieldRecursive(interfaces[i], name, type);
               if(field != null) {
                  return field;
               }
            }
         }
         return null;
      }
   }

   /**
    * Resolves a three-part spec made of a class key, a field name and a type key, separated by
    * character 8, with both keys written in base 36.
    */
   private static Field resolveField(long key) {
      Class theClass = null;
      int handle = decodeString(key);
      Object obj = memberCache[handle];
      Field field = null;
      if(obj instanceof String) {
         String spec = memberSpecs[handle];
         int index = spec.indexOf(8);
         // The class key goes through resolveClass, so it may itself trigger decoding and class
         // loading of another slot.
         theClass = resolveClass(Long.parseLong(spec.substring(0, index), 36));
         ++index;
         int index2 = spec.indexOf(8, index);
         String name = spec.substring(index, index2);
         ++index2;
         // The type key runs to the end of the spec, so no separator follows it.
         Class type = resolveClass(Long.parseLong(spec.substring(index2), 36));
         Class theSuper = theClass;

         // Each round checks fields declared on theSuper, then fields reachable through its
         // interfaces, and only then moves to the superclass; the first match is cached in
         // memberCache.
         while(true) {
            field = findDeclaredField(theSuper, name, type);
            if(field != null) {
               memberCache[handle] = field;
               return field;
            }

            Class[] interfaces = theSuper.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  field = findFieldRecursive(interfaces[i], name, type);
                  if(field != null) {
                     memberCache[handle] = field;
                     return field;
                  }
               }
            }

            // java.lang.Object is searched before this stop, so its own fields are still found.
            if (theSuper.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(theClass.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(sb.toString());
            }

            theSuper = theSuper.getSuperclass();
            // When getSuperclass returns null, as for an interface or a primitive, the walk
            // continues from the class the fixed key resolves to instead of ending.
            if(theSuper == null) {
               theSuper = resolveClass(271346964230683L);
            }
         }
      } else {
         return (Field)obj;
      }
   }

   /**
    * Matches name, exact return type and each parameter type by identity; paramCount must equal
    * the declared count, so overloads with a different arity are skipped.
    */
   private static Method findDeclaredMethod(Class<?> theClass, String name, Class<?> returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = theClass.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if(parameterTypes.length == paramCount) {
               boolean found = true;

               for(int j = 0; j < paramCount; ++j) {
                  if(parameterTypes[j] != paramTypes[j]) {
                     found = false;
                     break;
                  }
               }

               if(found) {
                  return method;
               }
            }
         }
      }
      return null;
   }

   /**
    * Same depth-first interface search as findFieldRecursive, but for methods.
    */
   private static Method findMethodRecursive(Class<?> theClass, String name, Class<?> returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(theClass, name, returnType, paramCount, paramTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = theClass.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethodRecursive(interfaces[i], name, returnType, paramCount, paramTypes);
               if(method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Resolves a spec made of a class key, a method name and a list of type keys, each ending with
    * character 8; the last key is the return type and the earlier ones are the parameters in
    * order.
    */
   private static Method resolveMethod(long key) {
      Class theClass = null;
      int handle = decodeString(key);
      Object obj = memberCache[handle];
      if(obj instanceof String) {
         char sep = 8;
         String spec = memberSpecs[handle];
         int index = spec.indexOf(sep);
         theClass = resolveClass(Long.parseLong(spec.substring(0, index), 36));
         ++index;
         int index2 = spec.indexOf(sep, index);
         String name = spec.substring(index, index2);
         int count = -1;
         int scan = index2;

         // Counts the type entries after the name; the last one is the return type
         do {
            ++count;
            ++scan;
         } while((scan = spec.indexOf(sep, scan)) > -1);

         int paramCount;
         // With three type entries, count is 3, so two parameters are expected and the third entry
         // becomes theReturn.
         Class[] paramTypes = new Class[paramCount = count - 1];
         Class theReturn = null;
         int start = index2 + 1;

         // Every entry is resolved; theReturn ends up holding the last one, and only the first
         // paramCount entries are copied into paramTypes.
         for(int i = 0; i < count; ++i) {
            int end = spec.indexOf(sep, start);
            theReturn = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if(i < paramCount) {
               paramTypes[i] = theReturn;
            }

            start = end + 1;
         }

         Class theSuper = theClass;

         Method method;
         // The first pass walks the class chain for declared methods; interfaces are searched only
         // after the whole chain has failed.
         while(true) {
            method = findDeclaredMethod(theSuper, name, theReturn, paramCount, paramTypes);
            if(method != null) {
               memberCache[handle] = method;
               return method;
            }

            if(theSuper.getName().equals("java.lang.Object")) {
               break;
            }

            if((theSuper = theSuper.getSuperclass()) == null) {
               theSuper = resolveClass(271346964230683L);
               continue;
            }
         }

         // The second pass starts again at the original class and searches the interfaces of each
         // class on the chain.
         theSuper = theClass;
         while(true) {
            Class[] interfaces = theSuper.getInterfaces();
            if(interfaces != null) {
               for(int j = 0; j < interfaces.length; ++j) {
                  method = findMethodRecursive(interfaces[j], name, theReturn, paramCount, paramTypes);
                  if(method != null) {
                     memberCache[handle] = method;
                     return method;
                  }
               }
            }

            if(theSuper.getName().equals("java.lang.Object")) {
               break;
            }

             if ((theSuper = theSuper.getSuperclass()) == null) {
               theSuper = resolveClass(271346964230683L);
            }
         }

         // Reached only when neither pass matched; the message lists the class, return type, name
         // and parameter types, and is thrown unchecked.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(theClass.getName()).append(' ').append(theReturn.getName()).append(' ').append(name).append('(');
         int k = 0;
         while(k < paramCount) {
            sb.append(paramTypes[k].getName());
            if(++k < paramCount) {
               sb.append(", ");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      } else {
         return (Method)obj;
      }
   }

   /**
    * Builds a method handle for the member named by key, choosing the kind of access from the
    * first character of the call-site name.
    */
   private static MethodHandle createAccessHandle(MethodHandles.Lookup l, MutableCallSite callSite, String name, MethodType type, long key) {
      char token = name.charAt(0);
      Field field = null;
      Method method = null;
      MethodHandle handle = null;

      try {
         // Four character values select field access (getter, setter, static getter, static
         // setter); any other value means a method.
         if (token != 232 && token != 66 && token != 207 && token != 200) {
            method = resolveMethod(key);
            Class theClass = method.getDeclaringClass();
            String methodName = method.getName();
            Class theReturn = method.getReturnType();
            MethodType methodType = MethodType.methodType(theReturn, method.getParameterTypes());
            // One value selects virtual dispatch and another selects static; every remaining value
            // uses findSpecial with the lookup's own class as caller, which calls the method
            // without virtual dispatch.
            if (token == 219) {
               handle = l.findVirtual(theClass, methodName, methodType);
            } else {
               if (token == 78) {
                  handle = l.findStatic(theClass, methodName, methodType);
               } else {
                  handle = l.findSpecial(theClass, methodName, methodType, l.lookupClass());
               }
            }
         } else {
            field = resolveField(key);
            Class theClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldClass = field.getType();
            if (token == 232) {
               handle = l.findGetter(theClass, fieldName, fieldClass);
            } else {
               if (token == 66) {
                  handle = l.findSetter(theClass, fieldName, fieldClass);
               } else {
                  if (token == 207) {
                     handle = l.findStaticGetter(theClass, fieldName, fieldClass);
                  } else {
                     handle = l.findStaticSetter(theClass, fieldName, fieldClass);
                  }
               }
            }
         }
         // The trailing long key argument is not passed on to the target
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
         return handle;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // The message names whichever member had been resolved when the failure happened, or "
         // null " if resolution itself failed.
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Runs on a call site's first invocation: it takes the key from the last argument, builds the
    * real handle, retargets the call site so later calls go straight to the member, and then
    * performs this first call itself.
    */
   private static Object invokeAccessHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
      try {
         Object last = args[args.length - 1];
         long key = ((Long)last).longValue();
         MethodHandle handle = createAccessHandle(lookup, callSite, name, type, key);
         // explicitCastArguments adapts the handle to the call site's exact type, which setTarget
         // requires.
         callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The handle still expects the trailing long, which the spreader supplies from args
         // before that argument is dropped.
         MethodHandle args_handle = handle.asSpreader(Object[].class, args.length);
         return args_handle.invoke(args);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, checked or not, without wrapping it.
         throw sneakyThrow(thrown);
      }
   }

    /**
     * Links a mutable call site whose first target collects all call arguments into an Object[]
     * and passes them, after the lookup, call site, name and type, to the handle from
     * accessInvokerHandle.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup l, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            MethodHandle target = accessInvokerHandle().asCollector(Object[].class, type.parameterCount());
            // Binds the four leading arguments now, so the remaining handle takes exactly the call
            // site's own parameters.
            MethodHandle result = MethodHandles.insertArguments(target, 0, new Object[]{l, callSite, name, type});
            callSite.setTarget(MethodHandles.explicitCastArguments(result, type));
            return callSite;
        } catch (Exception e) {
            // The error text carries the name and type, and the original exception is attached as
            // the cause.
            StringBuilder BSM_error = (new StringBuilder("")).append(" : ");
            BSM_error.append(name);
            BSM_error.append(" : ");
            BSM_error.append(type.toString());
            throw new RuntimeException(BSM_error.toString(), e);
        }
    }

   /**
    * Throws any Throwable without declaring it; the RuntimeException return type only lets callers
    * write throw sneakyThrow(x).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
      throw (T)throwable;
   }

   /**
    * Returns a string for the (id, key) pair through a call site kept in LinkageCache cell 0,
    * linking that call site on first use.
    */
   private static String primaryNameSite(int id, long key) {
      LinkageCache linked = LinkageCache.cells.get(0);
      // Concurrent first calls may each run the bootstrap, but keep stores only the first result,
      // so every caller uses the same call site afterwards.
      if (linked == null) {
         MethodType type = stringType();

         try {
            // The bootstrap receives this class's lookup, the name argument and stringType().
            Object site = LinkageCache.site(callSiteBootstrap(), MethodHandles.lookup(), "", type);
            linked = LinkageCache.keep(0, site, null);
         } catch (LinkageError error) {
            // A linkage failure is cached too, so every later call rethrows the same error without
            // trying to link again.
            linked = LinkageCache.keep(0, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         // invokeExact needs the call-site type to be exactly (int, long)String, which
         // LinkageCache.site has already checked.
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         // pass rethrows the throwable unchanged, including checked ones.
         throw LinkageCache.pass(thrown);
      }
   }

   /**
    * Looks up the static bootstrap method of Strings once and caches it in cell 1; a failed lookup
    * is cached as a LinkageError instead.
    */
   private static MethodHandle callSiteBootstrap() {
      LinkageCache linked = LinkageCache.cells.get(1);
      if (linked == null) {
         try {
            MethodHandle bootstrap = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", callSiteBootstrapType());
            linked = LinkageCache.keep(1, bootstrap, null);
         } catch (ReflectiveOperationException error) {
            // Converts the reflective exception into the matching LinkageError so the cell can
            // hold it.
            linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Has the shape of a standard invokedynamic bootstrap: a lookup, a name and a type in, and a
    * CallSite out.
    */
   private static MethodType callSiteBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * Must stay (int, long)String to match the exact invocation in every name-site helper.
    */
   private static MethodType stringType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Same pattern as primaryNameSite, using cell 2.
    */
   private static String fogNameSite(int id, long key) {
      LinkageCache linked = LinkageCache.cells.get(2);
      if (linked == null) {
         MethodType type = stringType();

         try {
            Object site = LinkageCache.site(callSiteBootstrap(), MethodHandles.lookup(), "", type);
            linked = LinkageCache.keep(2, site, null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(2, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   /**
    * Same pattern as primaryNameSite, using cell 3.
    */
   private static String autoNameSite(int id, long key) {
      LinkageCache linked = LinkageCache.cells.get(3);
      if (linked == null) {
         MethodType type = stringType();

         try {
            Object site = LinkageCache.site(callSiteBootstrap(), MethodHandles.lookup(), "", type);
            linked = LinkageCache.keep(3, site, null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(3, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   /**
    * Same pattern as primaryNameSite, using cell 4.
    */
   private static String densityNameSite(int id, long key) {
      LinkageCache linked = LinkageCache.cells.get(4);
      if (linked == null) {
         MethodType type = stringType();

         try {
            Object site = LinkageCache.site(callSiteBootstrap(), MethodHandles.lookup(), "", type);
            linked = LinkageCache.keep(4, site, null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(4, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   /**
    * Same pattern as primaryNameSite, using cell 5; its result is the note passed to
    * createWithNote.
    */
   private static String densityNoteSite(int id, long key) {
      LinkageCache linked = LinkageCache.cells.get(5);
      if (linked == null) {
         MethodType type = stringType();

         try {
            Object site = LinkageCache.site(callSiteBootstrap(), MethodHandles.lookup(), "", type);
            linked = LinkageCache.keep(5, site, null);
         } catch (LinkageError error) {
            linked = LinkageCache.keep(5, null, error);
         }
      }

      try {
         CallSite callSite = (CallSite)linked.get();
         MethodHandle target = callSite.getTarget();
         return (String)target.invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCache.pass(thrown);
      }
   }

   /**
    * Finds a static method of this class whose type is invokeType, caches it in cell 6, and
    * bootstrapCallSite uses it as the first target of each call site.
    */
   private static MethodHandle accessInvokerHandle() {
      LinkageCache linked = LinkageCache.cells.get(6);
      if (linked == null) {
         try {
            MethodHandle invoker = MethodHandles.lookup().findStatic(FogModule.class, "", invokeType());
            linked = LinkageCache.keep(6, invoker, null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCache.keep(6, null, LinkageCache.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCache.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Four leading context arguments come first, followed by the collected call arguments.
    */
   private static MethodType invokeType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   /**
    * Each instance is an immutable entry for one lazily linked item, holding either a value or the
    * LinkageError raised while linking it; entries are shared through the seven-slot cells array.
    */
   private static final class LinkageCache {
      final Object value;
      final LinkageError error;
      final static AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(7);

      LinkageCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCache keep(int cell, Object value, LinkageError error) {
         // Only the first entry stored in a cell survives; a racer that loses discards its own
         // entry and returns the winner's.
         cells.compareAndSet(cell, null, new LinkageCache(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows a cached error on every read, so a failed link fails the same way each time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap with (lookup, name, type) and accepts the result only if it is a CallSite
       * whose target has exactly the requested type.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (((CallSite)made).getTarget().type().equals(arguments[2])) {
               return made;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Runs a bootstrap whose first parameter is a Lookup and that takes at least two parameters,
       * then passes the result through an identity handle for the class in arguments[2], which
       * throws if the value does not fit that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)arguments[2]).invoke(made);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the closest LinkageError; a cause that is already a
       * LinkageError is returned as it is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // IncompatibleClassChangeError is the default; the checks below replace it for
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * The same unchecked rethrow as sneakyThrow, used by the name-site helpers.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
