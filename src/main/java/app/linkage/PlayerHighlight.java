package app.linkage;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class PlayerHighlight extends Module3
{
    private static final Object[] constants = new Object[5];
    private static final String[] strings = new String[5];

    private BooleanSetting hideOnDeath = BooleanSetting.createWithNote(this, stringSite0(668, 314748739074249L), false,
            stringSite1(669, 314748739074249L));
    private BooleanSetting onlyWhenHidden = BooleanSetting.createWithNote(this, stringSite2(670, 314748739074249L),
            false, stringSite3(671, 314748739074249L));
    private ColorSetting hiddenColor = ColorSetting.ofColor(this, stringSite4(672, 314748739074249L), new Color(255, 0,
            0));
    private BooleanSetting throughWalls = BooleanSetting.createWithNote(this, stringSite5(673, 314748739074249L), true,
            stringSite6(674, 314748739074249L));
    private ColorSetting visibleColor = ColorSetting.ofColor(this, stringSite7(675, 314748739074249L), new Color(255,
            255, 0));
    private boolean rendering = false;
    private ValueProperty lastHiddenPlayer;
    private int renderPass;

    public PlayerHighlight()
    {
        super(Strings.get(666), Color.GREEN.getRGB(), Category.RENDER, Strings.get(667));
        this.addSettings(new ConfigEntry[] { hideOnDeath,
                onlyWhenHidden.addChildren(hiddenColor, throughWalls.addChildren(new ConfigEntry[] { visibleColor })),
                hiddenColor, throughWalls, visibleColor });
    }

    /**
     * While a highlight pass is drawing, cancels rendering of every entity except the local player.
     *
     * @param event
     */
    public void onWorldRender(RenderEvent2 event)
    {
        if (!rendering)
            return;
        if (GameClient.isPaused())
            return;
        EntityPhysicsHandle localPlayer = GameClient.getPlayer();
        if (event.getEntity().equals(localPlayer))
            return;
        event.setCancelled(true);
    }

    /**
     * While a highlight pass is drawing, cancels the event and clears its flags.
     *
     * @param event
     */
    public void onLivingUpdate(PlayerEvent event)
    {
        if (event.getClientPlayer().isInstance(TypeConstants.EXCLUDED))
            return;
        ForgeEvent forgeEvent = event.getForgeEvent();
        if (!rendering)
            return;
        if (GameClient.isPaused())
            return;
        event.getForgeEvent().setCancelled(true);
        forgeEvent.setAllowed(false);
        forgeEvent.setVisible(false);
        forgeEvent.setEnabled(false);
    }

    public void onInteract(ClickEvent event)
    {
        if (!rendering)
            return;
        if (GameClient.isPaused())
            return;
        ((ClickForgeEvent) event.getForgeEvent()).setState(0);
    }

    /**
     * Sets the highlight color for the current render pass.
     *
     * @param event
     */
    public void onEntityHighlight(EntityEvent event)
    {
        if (event.getEntity().isInstance(TypeConstants.TARGETABLE) && !(event.getEntity().isInstance(TypeConstants.EXCLUDED)))
        {
            if (onlyWhenHidden.getValue())
            {
                if (!rendering)
                    return;
                if (renderPass == 1)
                    RectRenderer.setColor(throughWalls.getValue() ? visibleColor.getColor() : hiddenColor.getColor());
                if (renderPass == 2)
                    RectRenderer.setColor(hiddenColor.getColor());
            }
        }
    }

    public void onRenderPlayer(RenderPlayerEvent event)
    {
        if (App.instance.getChat().isFriend(event.getEntityPlayer()) && hideOnDeath.getValue())
            return;
        ModuleSettings settings = App.instance.getRegistry().getModule(ModuleSettings.class);
        if (!rendering && renderPass != 3 && (!settings.isHideInvisible() || !settings.isHideTeam()))
            if (!onlyWhenHidden.getValue())
            {
                if (event.getEntityPlayer().isInstance(TypeConstants.TARGETABLE)
                        && !(event.getEntityPlayer().isInstance(TypeConstants.EXCLUDED)))
                {
                    // pull the player towards the camera so it draws over walls
                    GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
                    GL11.glPolygonOffset(1.0F, -1100000F);
                }
            }
            else
            {
                if (event.getEntityPlayer().isAlive() && event.getRenderer().isRendering()
                        && !event.getEntityPlayer().isInstance(TypeConstants.EXCLUDED))
                {

                    if (GameVersion.getMajorVersion() == 13)
                        event.getForgeEvent().setCancelled(true);

                    ValueProperty entityPlayer = event.getEntityPlayer();

                    double d = entityPlayer.getPrevX()
                            + (entityPlayer.getX() - entityPlayer.getPrevX()) * event.getPartialTicks()
                            - GameClient.getCamera().getX();
                    double d1 = entityPlayer.getPrevY()
                            + (entityPlayer.getY() - entityPlayer.getPrevY()) * event.getPartialTicks()
                            - GameClient.getCamera().getY();
                    double d2 = entityPlayer.getPrevZ()
                            + (entityPlayer.getZ() - entityPlayer.getPrevZ()) * event.getPartialTicks()
                            - GameClient.getCamera().getZ();
                    float f = entityPlayer.getPrevYaw()
                            + (entityPlayer.getYaw() - entityPlayer.getPrevYaw()) * event.getPartialTicks();

                    {
                        GL11.glPushMatrix();
                        GL11.glDisable(GL11.GL_DEPTH_TEST);
                        GL11.glDisable(GL11.GL_TEXTURE_2D);
                        RenderStateHelper.begin();
                        RectRenderer
                                .setColor(throughWalls.getValue() ? visibleColor.getColor() : hiddenColor.getColor());
                        ArrayList list = null;
                        if (GameVersion.getMajorVersion() > 13)
                        {
                            list = Lists.newArrayList(event.getRenderer().getRenderList());
                            event.getRenderer().getRenderList().clear();
                        }
                        // first pass: untextured, without depth test
                        try
                        {
                            rendering = true;
                            renderPass = 1;
                            event.getRenderer().renderEntity(entityPlayer, d, d1, d2, f, event.getPartialTicks());
                        }
                        catch (Exception ignored)
                        {
                        }

                        rendering = false;
                        GL11.glEnable(GL11.GL_DEPTH_TEST);
                        GL11.glEnable(GL11.GL_TEXTURE_2D);
                        if (GameVersion.getMajorVersion() == 13)
                        {
                            renderPass = 3;
                            GL11.glPushMatrix();
                            GL11.glEnable(GL11.GL_LIGHTING);

                            event.getRenderer().renderEntity(entityPlayer, d, d1, d2, f, event.getPartialTicks());

                            GL11.glDepthMask(false);

                            GL11.glDisable(GL11.GL_LIGHTING);
                            GL11.glPopMatrix();
                        }
                        rendering = true;
                        RectRenderer.setColor(hiddenColor.getColor());

                        GL11.glDisable(GL11.GL_TEXTURE_2D);

                        // second pass: untextured, with depth test
                        try
                        {
                            renderPass = 2;
                            event.getRenderer().renderEntity(entityPlayer, d, d1, d2, f, event.getPartialTicks());
                            rendering = false;
                        }
                        catch (Exception ignored)
                        {
                            rendering = false;
                        }

                        if (GameVersion.getMajorVersion() > 13)
                            event.getRenderer().restoreList(list);
                        GL11.glEnable(GL11.GL_TEXTURE_2D);

                        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                        RenderStateHelper.end();
                        GL11.glPopMatrix();
                    }
                    renderPass = -1;

                    if (!entityPlayer.isGlowing())
                    {
                        lastHiddenPlayer = entityPlayer;
                        entityPlayer.setGlowing(true);
                    }
                }
                return;
            }
    }

    public void onRenderPlayerPost(RenderPlayerPostEvent event)
    {
        if (App.instance.getChat().isFriend(event.getEntityPlayer()) && hideOnDeath.getValue())
            return;
        if (onlyWhenHidden.getValue())
        {
            if (lastHiddenPlayer != null)
            {
                ((PropertyHandle) event.getEntityPlayer()).setGlowing(false);
                lastHiddenPlayer = null;
            }
        }
        else
        {
            if (event.getEntityPlayer().isInstance(TypeConstants.TARGETABLE)
                    && !(event.getEntityPlayer().isInstance(TypeConstants.EXCLUDED)))
            {
                GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
                GL11.glPolygonOffset(1.0f, 1100000f);
            }
        }
    }

    /**
     * Decodes the string entry selected by a packed descriptor into the strings table.
     *
     * @param data  packed descriptor
     * @return      constant string index
     */
    private static int resolveString(long data)
    {
        final int NumBits             = 6;
        final int CharsPerLong        = 6;
        final int CharBits            = 7;
        final int CharMask            = ((1 << CharBits) - 1);
        final int MaxIndices          = ((1 << NumBits) - 1);

        int index = (int)(data >>> 46);

        if (strings[index] != null)
        {
            return index;
        }

        Object c = constants[index];

        if (!(c instanceof String))
        {
            return index;
        }

        int x = 0;

        switch ((int)(data >>> 42 & MaxIndices))
        {
            case 0: x = 14; break;
            case 1: x = 2; break;
            case 2: x = 42; break;
            case 3: x = 59; break;
            case 4: x = 40; break;
            case 5: x = 44; break;
            case 6: x = 33; break;
            case 7: x = 53; break;
            case 8: x = 34; break;
            case 9: x = 18; break;
            case 10: x = 49; break;
            case 11: x = 41; break;
            case 12: x = 13; break;
            case 13: x = 8; break;
            case 14: x = 27; break;
            case 15: x = 11; break;
            case 16: x = 9; break;
            case 17: x = 25; break;
            case 18: x = 38; break;
            case 19: x = 35; break;
            case 20: x = 43; break;
            case 21: x = 3; break;
            case 22: x = 0; break;
            case 23: x = 31; break;
            case 24: x = 55; break;
            case 25: x = 56; break;
            case 26: x = 1; break;
            case 27: x = 58; break;
            case 28: x = 32; break;
            case 29: x = 39; break;
            case 30: x = 20; break;
            case 31: x = 16; break;
            case 32: x = 37; break;
            case 33: x = 12; break;
            case 34: x = 54; break;
            case 35: x = 15; break;
            case 36: x = 45; break;
            case 37: x = 29; break;
            case 38: x = 19; break;
            case 39: x = 26; break;
            case 40: x = 46; break;
            case 41: x = 62; break;
            case 42: x = 5; break;
            case 43: x = 7; break;
            case 44: x = 52; break;
            case 45: x = 30; break;
            case 46: x = 57; break;
            case 47: x = 50; break;
            case 48: x = 48; break;
            case 49: x = 24; break;
            case 50: x = 6; break;
            case 51: x = 63; break;
            case 52: x = 17; break;
            case 53: x = 60; break;
            case 54: x = 22; break;
            case 55: x = 51; break;
            case 56: x = 36; break;
            case 57: x = 21; break;
            case 58: x = 47; break;
            case 59: x = 23; break;
            case 60: x = 61; break;
            case 61: x = 10; break;
            case 62: x = 28; break;
            default:
                x = 4;
                break;
        }

        final int base = x;
        final int[] keys = new int[CharsPerLong];

        for (int i = 0; i < CharsPerLong; i++)
        {
            int key = (int)(data >>> (CharBits*(CharsPerLong - 1 - i)) & CharMask) - base;
            if (key < 0)
            {
                key += (1 << CharBits);
            }
            keys[i] = key;
        }

        final char[] chars = ((String)c).toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            final int key = keys[i % keys.length];
            if (key == 0) break;
            chars[i] = (char)(chars[i] ^ key);
        }

        strings[index] = new String(chars);

        return index;
    }

    private static void initConstants()
    {
        constants[0] = "";
        constants[1] = int.class;
        strings[1] = (String)"java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
    }

    private static Class resolveClass(long data)
    {
        Class clas = null;
        int index = resolveString(data);
        Object obj = constants[index];
        try
        {
            if (obj instanceof String)
            {
                clas = Class.forName((String)strings[index]);
                constants[index] = clas;
                return clas;
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        clas = (Class)obj;
        return clas;
    }

    private static Field findDeclaredField(Class clas, String name, Class type)
    {
        for (Field field : clas.getDeclaredFields())
        {
            if (field.getName().equals(name) && field.getType() == type)
            {
                return field;
            }
        }
        return null;
    }

    private static Field findField(Class clas, String name, Class type)
    {
        Field field = findDeclaredField(clas, name, type);
        if (field != null)
        {
            return field;
        }
        Class[] interfaces = clas.getInterfaces();
        if (interfaces != null)
        {
            for (int i=0; i < interfaces.length; i++)
            {
                field = findField(interfaces[i], name, type);
                if (field != null)
                {
                    return field;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long data)
    {
        int index = resolveString(data);
        Object obj = constants[index];
        if (obj instanceof String)
        {
            String desc = strings[index];
            int i1 = desc.indexOf(8);
            Class clas = resolveClass(Long.parseLong(desc.substring(0, i1), 36));
            i1++;
            int i2 = desc.indexOf(8, i1);
            String name = desc.substring(i1, i2);        i2++;
            Class type = resolveClass(Long.parseLong(desc.substring(i2), 36));
            Class clas2 = clas;

            while (true)
            {
                Field field = findDeclaredField(clas2, name, type);
                if (field != null)
                {
                    constants[index] = field;
                    return field;
                }
                Class[] interfaces = clas2.getInterfaces();
                if (interfaces != null)
                {
                    for (int i=0; i < interfaces.length; i++)
                    {
                        field = findField(interfaces[i], name, type);
                        if (field != null)
                        {
                            constants[index] = field;
                            return field;
                        }
                    }
                }
                if (clas2.getName().equals("java.lang.Object"))
                {
                    break;
                }
                clas2 = clas2.getSuperclass();
                if (clas2 == null)
                {
                    clas2 = resolveClass(274654719966285L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ")
                  .append(clas.getName()).append(' ')
                  .append(type.getName()).append(' ')
                  .append(name);
            throw new RuntimeException(buffer.toString());
        }
        return (Field)obj;
    }

    private static Method findDeclaredMethod(Class clas, String name, Class rtype, int pcount, Class[] ptypes)
    {
        for (Method method : clas.getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getReturnType() == rtype)
            {
                Class[] ptypes1 = method.getParameterTypes();
                if (ptypes1.length==pcount)
                {
                    int i = 0;
                    while (i < pcount && ptypes1[i] == ptypes[i])
                    {
                        i++;
                    }
                    if (i >= pcount)
                    {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class clas, String name, Class rtype, int pcount, Class[] ptypes)
    {
        Method method = findDeclaredMethod(clas, name, rtype, pcount, ptypes);
        if (method != null)
        {
            return method;
        }
        Class[] interfaces = clas.getInterfaces();
        if (interfaces != null)
        {
            for (int i=0; i < interfaces.length; i++)
            {
                method = findMethod(interfaces[i], name, rtype, pcount, ptypes);
                if (method != null)
                {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long data)
    {
        Method method = null;

        int index = resolveString(data);
        Object obj = constants[index];
        if (obj instanceof String)
        {
            String desc = strings[index];
            int i1 = desc.indexOf(8);
            Class clas = resolveClass(Long.parseLong(desc.substring(0, i1), 36));
            i1++;
            int i2 = desc.indexOf(8, i1);
            String name = desc.substring(i1, i2);
            int pcount = -1;
            int i3 = i2;
            do
            {
                pcount++;
                i3++;
            } while ((i3 = desc.indexOf(8, i3)) > -1);
            Class[] ptypes = new Class[pcount - 1];
            Class rtype = null;
            i3 = i2 + 1;
            for (int i = 0; i < pcount; i++)
            {
                int i4 = desc.indexOf(8, i3);
                rtype = resolveClass(Long.parseLong(desc.substring(i3, i4), 36));
                if (i < ptypes.length)
                {
                    ptypes[i] = rtype;
                }
                i3 = i4 + 1;
            }
            Class clas2 = clas;
            do
            {
                method = findDeclaredMethod(clas2, name, rtype, ptypes.length, ptypes);
                if (method != null)
                {
                    constants[index] = method;
                    return method;
                }
                if (clas2.getName().equals("java.lang.Object"))
                {
                    break;
                }
                if ((clas2 = clas2.getSuperclass()) == null)
                {
                    clas2 = resolveClass(274654719966285L);
                    continue;
                }
            } while (true);
            clas2 = clas;

            while (true)
            {
                Class[] interfaces = clas2.getInterfaces();
                if (interfaces != null)
                {
                    for (int i=0; i < interfaces.length; i++)
                    {
                        method = findMethod(interfaces[i], name, rtype, ptypes.length, ptypes);
                        if (method != null)
                        {
                            constants[index] = method;
                            return method;
                        }
                    }
                }
                if (clas2.getName().equals("java.lang.Object"))
                {
                    break;
                }
                if ((clas2 = clas2.getSuperclass()) == null)
                {
                    clas2 = resolveClass(274654719966285L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ")
                  .append(clas.getName()).append(' ')
                  .append(rtype.getName()).append(' ')
                  .append(name).append('(');
            for (int i = 0; i < ptypes.length;)
            {
                buffer.append(ptypes[i].getName());
                if (++i < ptypes.length)
                {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method)obj;
    }

    /**
     * Builds a handle for the member described by data; the first character of name selects
     * the kind of access.
     *
     * @param lookup caller information for linkage
     * @param name   access kind marker
     * @param type   method type of the call site
     * @param data   packed descriptor
     * @return       handle for call site
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long data)
    {
        MethodHandle mh = null;
        Class    clas = null;
        Method   method = null;
        Field    field = null;
        MethodType type1;

        final int code = (int)name.charAt(0);
        try
        {
            if (code!='þ' && code!='ø' && code!='Í' && code!='H')
            {
                 method = resolveMethod(data);
                 clas = method.getDeclaringClass();
                 name = method.getName();
                 type1 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                 if (code=='E')
                 {
                     mh = lookup.findVirtual(clas, name, type1);
                 }
                 else if (code=='I')
                 {
                     mh = lookup.findStatic(clas, name, type1);
                 }
                 else
                 {
                     mh = lookup.findSpecial(clas, name, type1, lookup.lookupClass());
                 }
            } else {   field  = resolveField(data);
                 clas = field.getDeclaringClass();
                 name = field.getName();
                 Class type2 = field.getType();
                 if (code=='þ')
                 {
                     mh = lookup.findGetter(clas, name, type2);
                 }
                 else if (code=='ø')
                 {
                     mh = lookup.findSetter(clas, name, type2);
                 }
                 else if (code=='Í')
                 {
                     mh = lookup.findStaticGetter(clas, name, type2);
                 }
                 else
                 {
                     mh = lookup.findStaticSetter(clas, name, type2);
                 }
            }

            return MethodHandles.dropArguments(mh, type.parameterCount()-1, long.class);
        }
        catch (Exception e)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                   .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                   .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments)
    {
        try {
            MethodHandle mh = createHandle(lookup, callSite, name, type,
                ((Long)arguments[arguments.length-1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // The first call goes through the new handle directly
            return mh.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Creates a mutable call site whose first invocation links the real target.
     *
     * @param lookup caller information for linkage
     * @param name   access kind marker
     * @param type   method type of the call site
     * @return       callsite for the call
     */

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        MutableCallSite callSite = new MutableCallSite(type);
        try
        {
            MethodHandle mh = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, lookup, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
        }
        catch (Exception e)
        {
            throw new RuntimeException(new StringBuilder().append("")
                                                   .append(" : ")
                                                   .append(name)
                                                   .append(" : ")
                                                   .append(type.toString())
                                                   .toString(), e);
        }
        return callSite;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
    {
        throw (T)e;
    }

    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(10);
        final Object        value;
        final LinkageError  error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error)
        {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get()
        {
            if (error != null)
                throw error;

            return value;
        }
        static Object site(MethodHandle bs, Object... args)
        {
            try
            {
                Object cs = bs.invokeWithArguments(args);

                if (!(cs instanceof CallSite))
                    throw new ClassCastException();

                if (!((CallSite)cs).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return cs;
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bs, Object... args)
        {
            try
            {
                if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>)args[2]).invoke(bs.invokeWithArguments(args));
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex)
        {
            LinkageError error;

            if (ex.getCause() instanceof LinkageError)
            {
                return (LinkageError)ex.getCause();
            }

            error = new IncompatibleClassChangeError(ex.getMessage());

            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());

            error.initCause(ex.getCause() == null ? ex : ex.getCause());

            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T)t;
        }
    }

    private static String stringSite0(int data0, long data1)
    {
        Linkage linkage = Linkage.cells.get(0);

        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex)
            {
                linkage = Linkage.keep(0, null, ex);
            }
        }

        try
        {
            return (String)(((CallSite)linkage.get()).getTarget()).invokeExact(data0, data1);
        }
        catch (Throwable tt)
        {
            throw Linkage.pass(tt);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        Linkage linkage = Linkage.cells.get(1);

        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex)
            {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError ex)
            {
                linkage = Linkage.keep(1, null, ex);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[]
        {
                MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    private static MethodType stringSiteType()
    {
        return MethodType.methodType(String.class, new Class<?>[]
        {
                int.class, long.class
        });
    }

    private static String stringSite1(int data0, long data1)
    {
        Linkage linkage = Linkage.cells.get(2);

        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex)
            {
                linkage = Linkage.keep(2, null, ex);
            }
        }

        try
        {
            return (String)(((CallSite)linkage.get()).getTarget()).invokeExact(data0, data1);
        }
        catch (Throwable tt)
        {
            throw Linkage.pass(tt);
        }
    }

    private static String stringSite2(int data0, long data1)
    {
        Linkage linkage = Linkage.cells.get(3);

        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex)
            {
                linkage = Linkage.keep(3, null, ex);
            }
        }

        try
        {
            return (String)(((CallSite)linkage.get()).getTarget()).invokeExact(data0, data1);
        }
        catch (Throwable tt)
        {
            throw Linkage.pass(tt);
        }
    }

    private static String stringSite3(int data0, long data1)
    {
        Linkage linkage = Linkage.cells.get(4);

        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex)
            {
                linkage = Linkage.keep(4, null, ex);
            }
        }

        try
        {
            return (String)(((CallSite)linkage.get()).getTarget()).invokeExact(data0, data1);
        }
        catch (Throwable tt)
        {
            throw Linkage.pass(tt);
        }
    }

    private static String stringSite4(int data0, long data1)
    {
        Linkage linkage = Linkage.cells.get(5);

        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex)
            {
                linkage = Linkage.keep(5, null, ex);
            }
        }

        try
        {
            return (String)(((CallSite)linkage.get()).getTarget()).invokeExact(data0, data1);
        }
        catch (Throwable tt)
        {
            throw Linkage.pass(tt);
        }
    }

    private static String stringSite5(int data0, long data1)
    {
        Linkage linkage = Linkage.cells.get(6);

        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex)
            {
                linkage = Linkage.keep(6, null, ex);
            }
        }

        try
        {
            return (String)(((CallSite)linkage.get()).getTarget()).invokeExact(data0, data1);
        }
        catch (Throwable tt)
        {
            throw Linkage.pass(tt);
        }
    }

    private static String stringSite6(int data0, long data1)
    {
        Linkage linkage = Linkage.cells.get(7);

        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex)
            {
                linkage = Linkage.keep(7, null, ex);
            }
        }

        try
        {
            return (String)(((CallSite)linkage.get()).getTarget()).invokeExact(data0, data1);
        }
        catch (Throwable tt)
        {
            throw Linkage.pass(tt);
        }
    }

    private static String stringSite7(int data0, long data1)
    {
        Linkage linkage = Linkage.cells.get(8);

        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError ex)
            {
                linkage = Linkage.keep(8, null, ex);
            }
        }

        try
        {
            return (String)(((CallSite)linkage.get()).getTarget()).invokeExact(data0, data1);
        }
        catch (Throwable tt)
        {
            throw Linkage.pass(tt);
        }
    }

    private static MethodHandle invokeBootstrapHandle()
    {
        Linkage linkage = Linkage.cells.get(9);

        if (linkage == null)
        {
            try
            {
                linkage = Linkage.keep(9, MethodHandles.lookup().findStatic(PlayerHighlight.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException ex)
            {
                linkage = Linkage.keep(9, null, Linkage.failure(ex));
            }
            catch (LinkageError ex)
            {
                linkage = Linkage.keep(9, null, ex);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType invokeType()
    {
        return MethodType.methodType(Object.class, new Class<?>[]
        {
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        });
    }

    static
    {
        initConstants();
    }
}
