package app.linkage;

import java.awt.Insets;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class PlayerListHud extends FloatingWindow
{
    private ModeOption sortByDistance = new ModeOption(decodeText0(2395, 348944552811494L));
    private ModeOption sortByName = new ModeOption(decodeText1(2396, 348944552811494L));
    private ValueSetting sortMode = ValueSetting.create(this, decodeText2(2397, 348944552811494L), this.sortByDistance, this.sortByDistance, this.sortByName);
    private BooleanSetting textShadow = BooleanSetting.createWithNote(this, decodeText3(2398, 348944552811494L), true, decodeText4(2399, 348944552811494L));
    private BooleanSetting teamColor = BooleanSetting.createSimple(this, decodeText5(2400, 348944552811494L), false);
    private BooleanSetting heldItems = BooleanSetting.createWithNote(this, decodeText6(2401, 348944552811494L), false, decodeText7(2402, 348944552811494L));
    private BooleanSetting statusIcons = BooleanSetting.createWithNote(this, decodeText8(2403, 348944552811494L), false, decodeText9(2404, 348944552811494L));
    public BooleanSetting visible = BooleanSetting.createWithNote(this, decodeText10(2405, 348944552811494L), true, decodeText11(2406, 348944552811494L));
    private BooleanSetting background = BooleanSetting.createSimple(this, decodeText12(2407, 348944552811494L), false);

    double topY;
    double rightX;
    double leftX;

    public PlayerListHud()
    {
        super(Strings.get(2394), true);
        GridLayout gridlayout = new GridLayout(0.0D, 0.0D, 5000, 1, new Insets(0, 0, 0, 0));
        gridlayout.disableHeight();
        this.getContent().setLayout(gridlayout);
        this.setMovable(false);
        this.getContent().setInteractive(false);
        this.setWidth(100.0D);
        this.setHeight(20.0D);
        this.setEnabled(false);
        this.setPinned(true);
        this.getExtraChildren().add(this.sortMode.getContext());
        this.getExtraChildren().add(this.textShadow.getContext());
        this.getExtraChildren().add(this.teamColor.getContext());
        this.getExtraChildren().add(this.heldItems.getContext());
        this.getExtraChildren().add(this.visible.getContext());
        this.getExtraChildren().add(this.statusIcons.getContext());
        this.getExtraChildren().add(this.background.getContext());
        this.setResizing(true);
        this.setCollapsible(false);
    }

    @Override
    public FontRenderer getRenderer()
    {
        return super.getRenderer();
    }

    @Override
    public void draw(boolean hud)
    {
        super.draw(hud);
        this.setColor(App.instance.getChat().colorSetting.getColor());

        if (!this.isEnabled() && this.isVisible())
        {
            List s = new CopyOnWriteArrayList<>(Player.all());

            if (this.sortMode.getValue() == this.sortByDistance)
            {
                s.sort(new TechComparator());
            }
            else if (this.sortMode.getValue() == this.sortByName)
            {
                s.sort(new NameComparator(null));
            }

            double d0 = this.getX();
            double d1 = this.getY() + (double)(hud ? 2 : 22);
            boolean flag = this.isOnRightHalf();

            float[] afloat = new float[3];
            ColorSetting colorsetting = App.instance.getChat().colorSetting;
            float[] afloat1 = Color.RGBtoHSB(colorsetting.getColor().getRed(), colorsetting.getColor().getGreen(), colorsetting.getColor().getBlue(), afloat);
            float f = afloat1[0];

            if (this.background.getValue() && this.leftX != this.rightX)
            {
                GL11.glDisable(GL11.GL_TEXTURE_2D);
                GL11.glEnable(GL11.GL_BLEND);
                RectRenderer.drawQuad(new Color(20, 20, 20, 180), this.leftX - 1.0D, this.topY - 1.0D, this.rightX + 1.0D, this.topY - 1.0D, this.rightX + 1.0D, d1 - 2.0D, this.leftX - 1.0D, d1 - 2.0D);
                GL11.glDisable(GL11.GL_BLEND);
                GL11.glEnable(GL11.GL_TEXTURE_2D);
            }

            double d3 = d0;
            double d4 = this.rightX;

            if (this.heldItems.getValue())
            {
                double d5 = flag ? d0 + 18.0D : d0 + 1.0D;
                GL11.glPushMatrix();

                if (this.textShadow.getValue())
                {
                    IconRenderer.drawIcon(new Color(0, 0, 0, 90), (float)d5 + 0.5F, (float)d1 - 1.0F + 0.5F, decodeText13(2408, 348944552811494L), 15.0F, 15.0F, false);
                    IconRenderer.drawIcon(new Color(0, 0, 0, 90), (float)d5 + 50.0F + 0.5F, (float)d1 - 1.0F + 0.5F, decodeText14(2409, 348944552811494L), 15.0F, 15.0F, false);
                }

                Color color = Color.WHITE;

                if (colorsetting.isRainbow())
                {
                    Color color1 = new Color(Color.HSBtoRGB(f, 1.0F, 1.0F));
                    f -= 0.05F;

                    if (f <= 0.0F)
                    {
                        f = 1.0F;
                    }

                    afloat1[0] = f;
                    Color color2 = new Color(Color.HSBtoRGB(f, 1.0F, 1.0F));
                    IconRenderer.drawIconGradient(color1, color2, (float)d5, (float)d1 - 1.0F, decodeText15(2410, 348944552811494L), 15.0F, 15.0F, false);
                    IconRenderer.drawIconGradient(color1, color2, (float)d5 + 50.0F, (float)d1 - 1.0F, decodeText16(2411, 348944552811494L), 15.0F, 15.0F, false);
                }
                else
                {
                    IconRenderer.drawIcon(colorsetting.getColor(), (float)d5, (float)d1 - 1.0F, decodeText17(2412, 348944552811494L), 15.0F, 15.0F, false);
                    IconRenderer.drawIcon(Color.WHITE, (float)d5 + 50.0F, (float)d1 - 1.0F, decodeText18(2413, 348944552811494L), 15.0F, 15.0F, false);
                }

                GL11.glPopMatrix();
                d1 += 15.0D;
                d3 = d0 + 49.0D;

                if (d5 < d4)
                {
                    d4 = d5;
                }
            }

            if (this.statusIcons.getValue())
            {
                boolean flag1 = App.instance.getChat().showHealth.getValue().booleanValue();
                boolean flag2 = App.instance.getChat().showArmor.getValue().booleanValue();
                boolean flag3 = App.instance.getChat().showFood.getValue().booleanValue();
                boolean flag4 = App.instance.getChat().showEffects.getValue().booleanValue();
                Color color3 = null;

                if (colorsetting.isRainbow())
                {
                    f -= 0.025F;

                    if (f <= 0.0F)
                    {
                        f = 1.0F;
                    }

                    afloat1[0] = f;
                    color3 = new Color(Color.HSBtoRGB(f, 1.0F, 1.0F));
                }

                double d6 = 0.0D;

                if (flag1)
                {
                    d6 += 8.0D;
                }

                if (flag2)
                {
                    d6 += 8.0D;
                }

                if (flag3)
                {
                    d6 += 9.0D;
                }

                if (flag4)
                {
                    d6 += 8.0D;
                }

                double d7 = flag ? d0 + 86.0D - d6 : d0 + 2.0D;

                if (flag1)
                {
                    IconRenderer.drawIcon(color3 != null ? color3 : Color.RED, (float)d7, (float)d1, decodeText19(2414, 348944552811494L), 8.0F, 8.0F, this.textShadow.getValue().booleanValue());
                    d7 += 8.0D;
                }

                if (flag4)
                {
                    IconRenderer.drawIcon(color3 != null ? color3 : new Color(255, 80, 58), (float)d7, (float)d1, decodeText20(2415, 348944552811494L), 8.0F, 8.0F, this.textShadow.getValue().booleanValue());
                    d7 += 8.0D;
                }

                if (flag2)
                {
                    IconRenderer.drawIcon(color3 != null ? color3 : Color.GREEN.darker(), (float)d7, (float)d1, decodeText21(2416, 348944552811494L), 8.0F, 8.0F, this.textShadow.getValue().booleanValue());
                    d7 += 9.0D;
                }

                if (flag3)
                {
                    IconRenderer.drawIcon(color3 != null ? color3 : Color.WHITE, (float)d7, (float)d1, decodeText22(2417, 348944552811494L), 8.0F, 8.0F, this.textShadow.getValue().booleanValue());
                    d7 += 8.0D;
                }

                if (d7 > d3)
                {
                    d3 = d7 + 1.0D;
                }

                if (d7 < d4)
                {
                    d4 = d0 + 1.0D;
                }

                d1 += 11.0D;
            }

            for (Player player : (List<Player>) s)
            {
                if (player.isRendered() && player.getColor() != 0)
                {
                    String s1 = player.getPrefix() + player.getName();
                    double d2 = (double)this.getRenderer().getStringWidth(s1);
                    double d8 = flag ? d0 + 87.0D - d2 : d0 + 2.0D;
                    Color color4 = new Color(this.teamColor.getValue().booleanValue() ? player.getTeam().getRgb() : player.getColor());

                    if (colorsetting.isRainbow())
                    {
                        f -= 0.025F;

                        if (f <= 0.0F)
                        {
                            f = 1.0F;
                        }

                        afloat1[0] = f;
                        color4 = new Color(Color.HSBtoRGB(f, 1.0F, 1.0F));
                    }

                    if (this.textShadow.getValue())
                    {
                        this.getRenderer().drawStringShadow(s1, d8, d1, color4);
                    }
                    else
                    {
                        this.getRenderer().drawString(s1, d8, d1, color4);
                    }

                    this.drawLine(this.leftX - 1.0D, d1 - 1.5D, this.rightX - this.leftX + 2.0D);
                    d1 += 10.0D;

                    if (d8 + d2 > d3)
                    {
                        d3 = d8 + d2 + 1.0D;
                    }

                    if (d8 < d4)
                    {
                        d4 = d8 - 1.0D;
                    }
                }
            }

            this.rightX = d3;
            this.topY = d1;
            this.leftX = d4;
        }
    }

    private void drawLine(double x, double y, double width)
    {
        if (this.background.getValue())
        {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glColor4d(0.1D, 0.1D, 0.1D, 0.25D);
            GL11.glLineWidth(1.0F);
            GL11.glBegin(GL11.GL_LINE_STRIP);
            GL11.glVertex2d(x, y);
            GL11.glVertex2d(x + width, y);
            GL11.glEnd();
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
        }
    }

    @Override
    public void update()
    {
        super.update();
        this.setHeight(20.0D);
    }

    @Override
    public void setWidth(double top)
    {
        super.setWidth(top);

        for (Element element : this.getContent().getChildren())
        {
            element.setWidth(top - 0.0D);
        }
    }

    private static final Object[] resolvedCache = new Object[5];
    private static final String[]  decodedNames = new String[5];

    static
    {
        initTables();
    }

    // Decodes the packed entry selected by the token's top bits once and caches the result.
    private static int decodeEntry(long token)
    {
        int i = (int)(token >>> 46);

        if (decodedNames[i] != null)
        {
            return i;
        }

        Object cached = resolvedCache[i];
        if (!(cached instanceof String))
        {
            return i;
        }

        char[] arr = ((String)cached).toCharArray();
        int j = (int)(token >>> 42 & 63);
        int r = 0;

        switch (j)
        {
            case 0: r = 14;
                break;
            case 1: r = 63;
                break;
            case 2: r = 26;
                break;
            case 3: r = 55;
                break;
            case 4: r = 33;
                break;
            case 5: r = 15;
                break;
            case 6: r = 53;
                break;
            case 7: r = 23;
                break;
            case 8: r = 50;
                break;
            case 9: r = 25;
                break;
            case 10: r = 24;
                break;
            case 11: r = 41;
                break;
            case 12: r = 51;
                break;
            case 13: r = 39;
                break;
            case 14: r = 61;
                break;
            case 15: r = 56;
                break;
            case 16: r = 44;
                break;
            case 17: r = 8;
                break;
            case 18: r = 32;
                break;
            case 19: r = 21;
                break;
            case 20: r = 57;
                break;
            case 21: r = 43;
                break;
            case 22: r = 6;
                break;
            case 23: r = 20;
                break;
            case 24: r = 37;
                break;
            case 25: r = 9;
                break;
            case 26: r = 29;
                break;
            case 27: r = 18;
                break;
            case 28: r = 3;
                break;
            case 29: r = 27;
                break;
            case 30: r = 40;
                break;
            case 31: r = 30;
                break;
            case 32: r = 28;
                break;
            case 33: r = 0;
                break;
            case 34: r = 60;
                break;
            case 35: r = 48;
                break;
            case 36: r = 1;
                break;
            case 37: r = 4;
                break;
            case 38: r = 47;
                break;
            case 39: r = 45;
                break;
            case 40: r = 58;
                break;
            case 41: r = 42;
                break;
            case 42: r = 16;
                break;
            case 43: r = 7;
                break;
            case 44: r = 52;
                break;
            case 45: r = 49;
                break;
            case 46: r = 38;
                break;
            case 47: r = 11;
                break;
            case 48: r = 10;
                break;
            case 49: r = 62;
                break;
            case 50: r = 22;
                break;
            case 51: r = 59;
                break;
            case 52: r = 54;
                break;
            case 53: r = 35;
                break;
            case 54: r = 46;
                break;
            case 55: r = 12;
                break;
            case 56: r = 2;
                break;
            case 57: r = 19;
                break;
            case 58: r = 13;
                break;
            case 59: r = 5;
                break;
            case 60: r = 36;
                break;
            case 61: r = 31;
                break;
            case 62: r = 17;
                break;
            case 63: r = 34;
                break;
        }

        int key = r;
        int[] keyBytes = new int[6];

        for (int s = 0; s < 6; ++s)
        {
            int rawShift = (int)(token >>> 7 * (5 - s) & 127);
            int decodedShift = rawShift - key;
            if (decodedShift < 0)
            {
                decodedShift += 128;
            }
            keyBytes[s] = decodedShift;
        }

        for (int a = 0; a < arr.length; ++a)
        {
            int keyByte = keyBytes[a % keyBytes.length];
            if (keyByte == 0)
            {
                break;
            }
            arr[a] = (char)(arr[a] ^ keyByte);
        }

        decodedNames[i] = new String(arr);
        return i;
    }

    private static void initTables()
    {
        Object[] arrObj = resolvedCache;
        arrObj[0] = "";
        arrObj[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        arrObj[2] = "";
        arrObj[3] = "";
        arrObj[4] = "";
    }

    private static Class loadClass(long token)
    {
        Object ld = null;

        int i = decodeEntry(token);
        Object cached = resolvedCache[i];
        try
        {
            if (cached instanceof String)
            {
                ld = Class.forName(decodedNames[i]);
                resolvedCache[i] = ld;
                return (Class)ld;
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }

        return (Class)cached;
    }

    private static Field findDeclaredField4(Class clazz, String name, Class type)
    {
        for (Field field : clazz.getDeclaredFields())
        {
            if (field.getName().equals(name) && field.getType() == type)
            {
                return field;
            }
        }

        return null;
    }

    private static Field findField12(Class clazz, String name, Class type)
    {
        Field localField = findDeclaredField4(clazz, name, type);

        if (localField != null)
        {
            return localField;
        }

        Class[] arrayOfClass = clazz.getInterfaces();

        if (arrayOfClass != null)
        {
            for (int i = 0; i < arrayOfClass.length; ++i)
            {
                localField = findField12(arrayOfClass[i], name, type);

                if (localField != null)
                {
                    return localField;
                }
            }
        }

        return null;
    }

    // Entry layout: owner class token, name and field type token, separated by '\b'.
    private static Field resolveField12(long token)
    {
        int i = decodeEntry(token);
        Object cached = resolvedCache[i];

        if (cached instanceof String)
        {
            String info = decodedNames[i];
            int j = info.indexOf(8);
            Class clazz = loadClass(Long.parseLong(info.substring(0, j), 36));
            int k = info.indexOf(8, ++j);
            String name = info.substring(j, k);
            ++k;
            Class type = loadClass(Long.parseLong(info.substring(k), 36));
            Class n = clazz;

            while (true)
            {
                Field field = findDeclaredField4(n, name, type);

                if (field != null)
                {
                    resolvedCache[i] = field;
                    return field;
                }

                Class[] interfaces = n.getInterfaces();

                if (interfaces != null)
                {
                    for (int a = 0; a < interfaces.length; ++a)
                    {
                        field = findField12(interfaces[a], name, type);

                        if (field != null)
                        {
                            resolvedCache[i] = field;
                            return field;
                        }
                    }
                }

                if (n.getName().equals("java.lang.Object"))
                {
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(stringbuffer.toString());
                }

                n = n.getSuperclass();

                if (n == null)
                {
                    n = loadClass(224824525096762L);
                }
            }
        }
        else
        {
            return (Field)cached;
        }
    }

    private static Method findDeclaredMethod4(Class clazz, String name, Class retType, int paramCount, Class[] paramTypes)
    {
        Method[] arrayOfMethod = clazz.getDeclaredMethods();

        for (int i = 0; i < arrayOfMethod.length; ++i)
        {
            Method localMethod = arrayOfMethod[i];

            if (localMethod.getName().equals(name) && localMethod.getReturnType() == retType)
            {
                Class[] arrayOfClass = localMethod.getParameterTypes();

                if (arrayOfClass.length != paramCount)
                {
                    continue;
                }

                int j = 0;

                do
                {
                    if (j >= paramCount)
                    {
                        return localMethod;
                    }
                }
                while (arrayOfClass[j] == paramTypes[j++]);
            }
        }

        return null;
    }

    private static Method findMethod12(Class clazz, String name, Class retType, int paramCount, Class[] paramTypes)
    {
        Method localMethod = findDeclaredMethod4(clazz, name, retType, paramCount, paramTypes);

        if (localMethod != null)
        {
            return localMethod;
        }

        Class[] arrayOfClass = clazz.getInterfaces();

        if (arrayOfClass != null)
        {
            for (int i = 0; i < arrayOfClass.length; ++i)
            {
                localMethod = findMethod12(arrayOfClass[i], name, retType, paramCount, paramTypes);

                if (localMethod != null)
                {
                    return localMethod;
                }
            }
        }

        return null;
    }

    // Entry layout: owner class token, name, parameter type tokens and finally the return type token.
    private static Method resolveMethod12(long token)
    {
        int i = decodeEntry(token);
        Object cached = resolvedCache[i];

        if (cached instanceof String)
        {
            String info = decodedNames[i];
            int j = info.indexOf(8);
            Class clazz = loadClass(Long.parseLong(info.substring(0, j), 36));
            int k = info.indexOf(8, ++j);
            String name = info.substring(j, k);
            int count = 0;
            int m;

            for (m = k; (m = info.indexOf(8, ++m)) > -1; ++count)
            {
                ;
            }

            Object[] paramTypes = new Class[count - 1];
            Class returnType = null;
            m = k + 1;

            for (int n = 0; n < count; ++n)
            {
                k = info.indexOf(8, m);
                returnType = loadClass(Long.parseLong(info.substring(m, k), 36));

                if (n < paramTypes.length)
                {
                    paramTypes[n] = returnType;
                }

                m = k + 1;
            }

            Class a = clazz;

            while (true)
            {
                Method localMethod = findDeclaredMethod4(a, name, returnType, paramTypes.length, (Class[])paramTypes);

                if (localMethod != null)
                {
                    resolvedCache[i] = localMethod;
                    return localMethod;
                }

                if (a.getName().equals("java.lang.Object"))
                {
                    break;
                }

                a = a.getSuperclass();

                if (a == null)
                {
                    a = loadClass(224824525096762L);
                    continue;
                }
            }

            a = clazz;

            while (true)
            {
                Class[] interfaces = a.getInterfaces();

                if (interfaces != null)
                {
                    int b = 0;

                    for (int c = interfaces.length; b < c; ++b)
                    {
                        Method method = findMethod12(interfaces[b], name, returnType, paramTypes.length, (Class[])paramTypes);

                        if (method != null)
                        {
                            resolvedCache[i] = method;
                            return method;
                        }
                    }
                }

                if (a.getName().equals("java.lang.Object"))
                {
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
                    int b = 0;

                    for (int c = paramTypes.length; b < c; ++b)
                    {
                        stringbuffer.append(((Class)paramTypes[b]).getName());

                        if (b + 1 < c)
                        {
                            stringbuffer.append(", ");
                        }
                    }

                    stringbuffer.append(')');
                    throw new RuntimeException(stringbuffer.toString());
                }

                a = a.getSuperclass();

                if (a == null)
                {
                    a = loadClass(224824525096762L);
                }
            }
        }
        else
        {
            return (Method)cached;
        }
    }

    // The first character of the site name selects field getter/setter (static or not) or virtual/static/special method.
    private static MethodHandle resolveHandle(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, long paramLong)
    {
        int i = paramString.charAt(0);
        MethodHandle localMethodHandle = null;
        Field localField = null;
        Method localMethod = null;
        try
        {
            if ((i == 75) || (i == 223) || (i == 210) || (i == 255))
            {
                localField = resolveField12(paramLong);
                Class localClass2 = localField.getDeclaringClass();
                String str2 = localField.getName();
                Class localClass3 = localField.getType();

                if (i == 75)
                {
                    localMethodHandle = paramLookup.findGetter(localClass2, str2, localClass3);
                }
                else
                {
                    if (i == 223)
                    {
                        localMethodHandle = paramLookup.findSetter(localClass2, str2, localClass3);
                    }
                    else
                    {
                        if (i == 210)
                        {
                            localMethodHandle = paramLookup.findStaticGetter(localClass2, str2, localClass3);
                        }
                        else
                        {
                            localMethodHandle = paramLookup.findStaticSetter(localClass2, str2, localClass3);
                        }
                    }
                }
            }
            else
            {
                localMethod = resolveMethod12(paramLong);
                Class localClass1 = localMethod.getDeclaringClass();
                String str1 = localMethod.getName();
                MethodType localMethodType = MethodType.methodType(localMethod.getReturnType(), localMethod.getParameterTypes());

                if (i == 81)
                {
                    localMethodHandle = paramLookup.findVirtual(localClass1, str1, localMethodType);
                }
                else
                {
                    if (i == 232)
                    {
                        localMethodHandle = paramLookup.findStatic(localClass1, str1, localMethodType);
                    }
                    else
                    {
                        localMethodHandle = paramLookup.findSpecial(localClass1, str1, localMethodType, paramLookup.lookupClass());
                    }
                }
            }

            return MethodHandles.dropArguments(localMethodHandle, paramMethodType.parameterCount() - 1, new Class[] {Long.TYPE});
        }
        catch (Exception localException)
        {
            StringBuilder localStringBuilder = new StringBuilder();
            localStringBuilder.append(localException.getClass().getName()).append(" : ").append(localField != null ? localField.toString() : localMethod != null ? localMethod.toString() : " null ").append(" : ").append(localException.toString());
            throw new RuntimeException(localStringBuilder.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, Object[] paramArrayOfObject)
    {
        try
        {
            MethodHandle localMethodHandle = resolveHandle(paramLookup, paramMutableCallSite, paramString, paramMethodType, ((Long)paramArrayOfObject[(paramArrayOfObject.length - 1)]).longValue());
            paramMutableCallSite.setTarget(MethodHandles.explicitCastArguments(localMethodHandle, paramMethodType));
            return localMethodHandle.asSpreader(Object[].class, paramArrayOfObject.length).invoke(paramArrayOfObject);
        }
        catch (Throwable localThrowable)
        {
            throw rethrow(localThrowable);
        }
    }

    private static CallSite bootstrap8(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType)
    {
        MutableCallSite localMutableCallSite = new MutableCallSite(paramMethodType);
        try
        {
            MethodHandle localMethodHandle = invokeHandle();
            localMethodHandle = MethodHandles.insertArguments(localMethodHandle.asCollector(Object[].class, paramMethodType.parameterCount()), 0, new Object[] {paramLookup, localMutableCallSite, paramString, paramMethodType});
            localMethodHandle = MethodHandles.explicitCastArguments(localMethodHandle, paramMethodType);
            localMutableCallSite.setTarget(localMethodHandle);
            return localMutableCallSite;
        }
        catch (Exception localException)
        {
            throw new RuntimeException(new StringBuilder().append("")
                                                          .append(" : ").append(paramString).append(" : ").append(paramMethodType.toString()).toString(), localException);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T
    {
        throw (T) paramThrowable;
    }

    private static String decodeText0(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(0, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(0, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException err)
            {
                cell = LinkageCell.store(1, null, LinkageCell.failure(err));
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(1, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType()
    {
        Class<?>[] p = new Class<?>[3];
        p[0] = MethodHandles.Lookup.class;
        p[1] = String.class;
        p[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, p);
    }

    private static MethodType stringSiteType()
    {
        Class<?>[] p = new Class<?>[2];
        p[0] = int.class;
        p[1] = long.class;
        return MethodType.methodType(String.class, p);
    }

    private static String decodeText1(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(2, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(2, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText2(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(3, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(3, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText3(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(4, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(4, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText4(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(5, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(5, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText5(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(6, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(6, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText6(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(7, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(7, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText7(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(8, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(8, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText8(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(9, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(9, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText9(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(10, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(10, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText10(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(11, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(11, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText11(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(12, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(12, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText12(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(13, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(13, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText13(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(14, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(14, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText14(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(15, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(15, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText15(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(16, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(16, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText16(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(17, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(17, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText17(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(18, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(18, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText18(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(19, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(19, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText19(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(20);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(20, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(20, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText20(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(21);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(21, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(21, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText21(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(22);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(22, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(22, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static String decodeText22(int callId, long seed)
    {
        LinkageCell cell = LinkageCell.cells.get(23);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(23, LinkageCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(23, null, err);
            }
        }
        try
        {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(callId, seed);
        }
        catch (Throwable t)
        {
            throw LinkageCell.rethrowUnchecked(t);
        }
    }

    private static MethodHandle invokeHandle()
    {
        LinkageCell cell = LinkageCell.cells.get(24);
        if (cell == null)
        {
            try
            {
                cell = LinkageCell.store(24, MethodHandles.lookup().findStatic(PlayerListHud.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException err)
            {
                cell = LinkageCell.store(24, null, LinkageCell.failure(err));
            }
            catch (LinkageError err)
            {
                cell = LinkageCell.store(24, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType()
    {
        Class<?>[] p = new Class<?>[5];
        p[0] = MethodHandles.Lookup.class;
        p[1] = MutableCallSite.class;
        p[2] = String.class;
        p[3] = MethodType.class;
        p[4] = Object[].class;
        return MethodType.methodType(Object.class, p);
    }

    // Lazily linked call sites and handles, one slot per site; a failed link keeps its error.
    private static final class LinkageCell
    {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(25);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static LinkageCell store(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get()
        {
            if (error != null) throw error;
            return value;
        }

        static Object link(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            }
            catch (Error err)
            {
                throw err;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error err)
            {
                throw err;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException err)
        {
            if (err.getCause() instanceof LinkageError) return (LinkageError) err.getCause();

            LinkageError result = err instanceof IllegalAccessException ? new IllegalAccessError(err.getMessage()) : new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof NoSuchMethodException) result = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException) result = new NoSuchFieldError(err.getMessage());
            result.initCause(err.getCause() != null ? err.getCause() : err);
            return result;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
        {
            throw (T) t;
        }
    }
}
