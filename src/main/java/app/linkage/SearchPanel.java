/*
 * Builds a search bar window that shows a label row, an icon and a text field, and lets module
 * panels be found by name. On each frame, draw lowercases the field text and compares it with the
 * previous query. A changed or closed query puts every moved panel back in its original parent and
 * child order. Each module whose name contains the query is then moved into a scroll pane held in
 * a separate results window placed under the bar. The static section below the UI code resolves
 * classes, fields, methods and strings on first use, relinks call sites and caches results in
 * fixed slots.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public class SearchPanel extends FloatingWindow {
    private final Button searchField;
    private final ScrollPane resultPanel;
    private String lastQuery = "";
    /**
     * Each module panel now shown in the result list, mapped to a snapshot taken before it was
     * moved; restoreOriginals uses it to put the panel back.
     */
    private Map<Widget, DataSnapshot> savedStates = new HashMap<>();
    /**
     * The child list each parent had before its first panel was removed, kept once per parent so
     * the original order can be restored.
     */
    private Map<Container6, List<Element>> savedChildren = new HashMap<>();
    private Container outerPanel;
    private Container resultsColumn;
    /**
     * Live list returned by getPanels; the constructor fills it with the two labeled panels and,
     * last, the results window.
     */
    private List<FloatingWindow> panels = new ArrayList<>();
    private FloatingWindow resultsPanel;
    private boolean forceSearch;

    /**
     * Records the panel and shows its label in the results column; call only after resultsColumn
     * is created, which the constructor does first.
     */
    private void addPanel(LabeledPanel panel) {
        panels.add( panel);
        resultsColumn.addChild(panel.getLabel());
    }

    public List<FloatingWindow> getPanels() {
        return panels;
    }

    public SearchPanel() {
        super(Strings.get( 2277), false);
        // The module fetched here is passed to the search field's listener and is not kept in a
        // field.
        Client2 client = App.instance.
                getRegistry().getModule(Client2.class);

        GridLayout mainLayout = new GridLayout(0.0, 0.0, 5000, 3, new Insets(0, 0, 0, 0));
        mainLayout.disableWidth();

        this.getContent().setLayout(mainLayout);

        // Create the label row
        GridLayout labellayout = new GridLayout(0.0, 0.0, 5000, 2, new Insets(0, 0, 0, 0));

        Container labelContainer = new Container(false);
        labelContainer.setLayout(labellayout);

        // The label text is produced by decodeText0, which links its call site on first use.
        LabeledWidget labelWidget = new LabeledWidget(decodeText0( 2278, 329439650958888L), 0.45F, 4.0F, 3.0F, false);
        labelWidget.setHeight((double)20);
        labelWidget.setWidth((double)52);
        labelWidget.setEnabled2(false);
        labelWidget.setInteractive(false);
        labelContainer.addChild(labelWidget);

        // The label row is added first, so it comes before resultsColumn and outerPanel in the
        // content order.
        labelContainer.setEnabled2(false);
        labelContainer.setEnabled2(true);
        this.addContent(labelContainer);

        this.outerPanel = new Container(false);
        GridLayout outerPanelLayout = new GridLayout(2.0, 0.0, 5000, 1, new Insets(0, 0, 0, 2));

        this.outerPanel.setLayout(outerPanelLayout);

        // Create the search field container
        Container searchPanel = new Container(false);
        GridLayout row = new GridLayout(0.0, 0.0, 1, 2, new Insets(2, 0, 0, 0));
        searchPanel.setLayout(row);

        // Create the icon
        LabelPanel iconContainer = new IconPanel(decodeText1( 2279, 329439650958888L), 16.0F, 16.0F, 0.8F, true);
        iconContainer.getLabel().setEnabled2(false);
        searchPanel.addChild(iconContainer);

        // Create the search field
        this.searchField = new Button(33);

        this.setWidth((double) 100);
        this.setHeight((double) 20);

        this.searchField.setHeight((double) 16);
        this.searchField.setWidth((double) 100);

        // The listener gets both this window and the client module.
        this.searchField.addListener(new SearchListener(this, client));

        searchPanel.addChild(this.searchField);
        this.outerPanel.addChild(searchPanel);

        // Create the result panel
        this.resultPanel = new ScrollPane(true);
        this.resultPanel.setColor(new Color(45, 45, 45, 240));
        this.resultPanel.setEnabled2(false);
        this.resultPanel.setWidth((double) 100);
        this.resultPanel.setHeight((double) 130);
        iconContainer.setWidth((double) 16);
        iconContainer.setHeight((double) 16);

        this.setCollapsed(true);
        this.getContent().setEnabled2(false);

        // Set up the icon click listener
        iconContainer.setAction(new FlagSetListener(this));
        this.setVisible(true);

        this.resultsColumn = new Container(false);
        GridLayout layout = new GridLayout(0.0, 0.0, 1, 2, new Insets(2, 2, 0, 2));
        this.resultsColumn.setLayout(layout);

        this.addContent(resultsColumn);

        this.addContent(outerPanel);

        // The label of each added panel lands in resultsColumn, in the order added.
        addPanel(new CategoryPanel());
        addPanel(new CpsSettingsModule());

        // A separate window that holds the result scroll pane; draw places it under outerPanel on
        // every frame.
        this.resultsPanel = new FloatingWindow(decodeText2( 2280, 329439650958888L), false);
        resultsPanel.setLayout(new GridLayout(0.0, 0.0, 5000, 1, new Insets(0, 0, 0, 0)));
        resultsPanel.setHeight((double)0);
        resultsPanel.setEnabled(false);
        resultsPanel.setWidth((double)0);
        resultsPanel.setCollapsed(true);
        resultsPanel.setResizing(true);
        resultsPanel.addContent(resultPanel);
        // Added straight to panels and not through addPanel, so no label for it appears in
        // resultsColumn.
        panels.add(resultsPanel);
        // Removes the header element from the window's own child list, leaving the scroll pane as
        // its visible content.
        resultsPanel.getChildren().remove(resultsPanel.getHeader());

    }
    /**
     * Undoes every moveToResults: each panel leaves the result view and is re-added to its saved
     * parent.
     */
    private void restoreOriginals() {
        for (Map.Entry<Widget, DataSnapshot> entry : savedStates.entrySet()) {
            resultPanel.getView().removeChild(entry.getKey());
            Widget widget = entry.getKey();
            DataSnapshot state = entry.getValue();
            // Re-adding appends the widget at the end, so the next step overwrites the parent's
            // whole child list with the list saved before the first removal, restoring the
            // original order.
            state.getLayout().addChild(widget);
            List<Element> children = state.getLayout().getChildren();
            children.clear();
            // savedChildren is keyed by parent, so several panels moved from one parent all
            // restore the same saved list.
            children.addAll(savedChildren.get(state.getLayout()));
            widget.setClipBounds(state.getMetrics());
            widget.setClipBounds(DataSnapshot.getScale(state));
        }
        // Both maps are emptied together, so the next search takes fresh snapshots.
        savedStates.clear();
        savedChildren.clear();
        resultPanel.getView().clearChildren();
        // With the field closed the query text is also cleared, so the next draw sees an empty
        // query.
        if (!searchField.isExpanded()) {
            searchField.getLabel().setText("");
        }
    }

    /**
     * Moves one panel into the result list; a panel already in savedStates is skipped, so calling
     * this on every frame with the same query does not add it twice.
     */
    private void moveToResults(ModulePanel panel) {
        if (!savedStates.containsKey(panel)) {
            Container6 parent = panel.getParent();
            // The parent's children are copied only on its first removal; later removals would
            // otherwise save an order that lacks earlier panels.
            if (!savedChildren.containsKey(parent)) {
                savedChildren.put(parent, new ArrayList<>(parent.getChildren()));
            }
            ((Map) savedStates).put(panel, new DataSnapshot(panel));
            parent.removeChild(panel);
            // Clears the panel's clip bounds while it sits in the result list; the snapshot lets
            // restoreOriginals put them back.
            panel.setClipBounds((Rect) null);
            resultPanel.addEntry(panel);
        }
    }
    @Override
    public void setWidth(double i) {
        super.setWidth(i);
    }
    /**
     * Runs once per frame: positions the bar, paints its background, handles focus, rematches the
     * query and places the results window.
     */
    @Override
    public void draw(boolean hud) {
        this.setEnabled(false);
        this.getContent().setWidth((double)GameClient.getResolution().getWidth());
        // Sums the widths of all content children, so maxX is the total row width, not a maximum.
        int maxX = 0;
        for(Element w : this.getContent().getChildren()) {
            maxX = (int) (maxX + w.getWidth());
        }
        // Centers the row on screen, then shifts it left by a third of outerPanel's width; for a
        // width of 1920, maxX 400 and outerPanel width 300 it gives 960 - 200 - 100 = 660.
        int panelX = GameClient.getResolution().getWidth() / 2 - maxX / 2 - (int) (this.outerPanel.getWidth() / 3.0);
        this.setX((double) panelX);
        this.setY((double)0);
        // Remembers whether blending was already on, so it is turned off afterwards only if this
        // method turned it on.
        boolean cull = GL11.glIsEnabled(GL11.GL_BLEND);
        if (!cull) {
            GL11.glEnable(GL11.GL_BLEND);
        }
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Fills a translucent dark strip 20 units tall behind the row, from panelX to panelX +
        // maxX, starting at the top of the screen.
        RectRenderer.drawQuad(new Color(30, 30, 30, 240), panelX, this.getY() + 20.0, panelX + maxX, this.getY() + 20.0, panelX + maxX, this.getY(), panelX, this.getY());
        // Texturing is switched back on after the untextured quad, before the window draws its
        // children.
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        if (!cull) {
            GL11.glDisable(GL11.GL_BLEND);
        }
        super.draw(true);

        // Handle CTRL+F to focus the search field
        if ((Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) && Keyboard.isKeyDown(Keyboard.KEY_F)) || forceSearch) {
            searchField.setFocused(true);
            forceSearch = false;
        }

        String query;
        // Lowercased here so the later name test is case-insensitive, since module names are
        // lowercased before the contains check.
        query = searchField.getLabel().getText().toLowerCase();
        // A changed query first returns every moved panel; for example going from "fl" to "f"
        // restores all, then the loop below moves the wider set of matches.
        if (!query.equals(lastQuery)) {
            this.restoreOriginals();
        }
        lastQuery = query;

        // An open field shows the result list at full width; a closed one hides it, collapses the
        // field to zero width and restores panels on each frame.
        if (searchField.isExpanded()) {
            resultPanel.setVisible(true);
            searchField.setWidth((double) 100);
        }
        else {
            resultPanel.setVisible(false);
            searchField.setWidth((double) 0);
            this.restoreOriginals();
        }
        // the results window shows only with its list, while searching
        resultsPanel.setVisible(resultPanel.isVisible());
        // Matching runs only for a non-empty query, so an empty field leaves every panel in place.
        if ((!query.equals("") || searchField.isExpanded()) && !query.equals("")) {
            for (Module3 module : App.instance.getRegistry().getModules()) {
                // Modules without a panel are skipped because there is nothing to move.
                if (module.getName().toLowerCase().toLowerCase().contains(query) && module.getPanel() != null) {
                    ModulePanel panel = module.getPanel();
                    moveToResults(panel);
                    panel.setWidth((double) 100);
                }

            }
        }

        // Replaces, on every frame, the content layout set in the constructor.
        this.getContent().setLayout(new GridLayout(0.0, 0.0, 1, 4, new Insets(0, 0, 0, 0)));

        // Anchors the results window at outerPanel's left edge, just below its bottom.
        resultsPanel.setX(outerPanel.getX());
        resultsPanel.setY(outerPanel.getY() + outerPanel.getHeight());

        // The window's content takes the size of the scroll pane, and the pane is moved to the
        // window's origin, so the two stay aligned each frame.
        resultsPanel.getContent().setHeight(resultPanel.getHeight());
        resultsPanel.getContent().setWidth(resultPanel.getWidth());
        resultPanel.setX(resultsPanel.getX());
        resultPanel.setY(resultsPanel.getY());
    }

    public boolean isFocusable() {
        return true;
    }


    /**
     * Encoded entries; an entry is replaced by the resolved Class/Field/Method
     * reference on first use, and its decoded name is kept in {@code nameCache}.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * A non-null slot means the entry's name is already decoded; resolvedCache then holds either
     * the still-encoded String or the resolved reference.
     */
    private static final String[] nameCache = new String[5];

    static {
        // Runs once at class load, before any handle is resolved.
        initTables();
    }

    /** Seeds the entry tables. */
    private static void initTables() {
        resolvedCache[0] = "";

        // Slot 1 starts out resolved: its name is set and its cache already holds int.class, so
        // decodeEntry returns at once and resolveClass returns int.class without a lookup.
        nameCache[1] = "java/lang/Integer";
        resolvedCache[1] = int.class;

        resolvedCache[2] = "";

        resolvedCache[3] = "";

        resolvedCache[4] = "";
    }

    /** Decodes the name of the entry addressed by the handle, if not done yet, and returns the entry's index. */
    private static int decodeEntry(long handle) {
        // The top 18 bits of the handle pick the slot; they must be below 5 or the array access
        // throws.
        long offsetOffset = handle >>> 46;
        String interned = nameCache[(int) offsetOffset];
        // An entry decoded earlier returns at once, so decoding runs at most once per slot.
        if (interned != null) return (int) offsetOffset;
        Object cached = resolvedCache[(int) offsetOffset];
        // Only encoded String entries are decoded; an entry already holding a Class, Field or
        // Method falls through and returns its index.
        if (cached instanceof String) {
            Object tableEncoded = cached;
            int primaryOffset;
            // Bits 42 to 47 pick one of 64 offsets from the table below; values 63 and up fall to
            // the default.
            switch ((int)(handle >>> 42 & 63L)) {
                case 0: primaryOffset = 34; break;
                case 1: primaryOffset = 13; break;
                case 2: primaryOffset = 30; break;
                case 3: primaryOffset = 61; break;
                case 4: primaryOffset = 31; break;
                case 5: primaryOffset = 20; break;
                case 6: primaryOffset = 24; break;
                case 7: primaryOffset = 32; break;
                case 8: primaryOffset = 0; break;
                case 9: primaryOffset = 60; break;
                case 10: primaryOffset = 57; break;
                case 11: primaryOffset = 55; break;
                case 12: primaryOffset = 36; break;
                case 13: primaryOffset = 63; break;
                case 14: primaryOffset = 53; break;
                case 15: primaryOffset = 27; break;
                case 16: primaryOffset = 51; break;
                case 17: primaryOffset = 42; break;
                case 18: primaryOffset = 62; break;
                case 19: primaryOffset = 33; break;
                case 20: primaryOffset = 49; break;
                case 21: primaryOffset = 50; break;
                case 22: primaryOffset = 17; break;
                case 23: primaryOffset = 59; break;
                case 24: primaryOffset = 5; break;
                case 25: primaryOffset = 44; break;
                case 26: primaryOffset = 15; break;
                case 27: primaryOffset = 10; break;
                case 28: primaryOffset = 39; break;
                case 29: primaryOffset = 14; break;
                case 30: primaryOffset = 21; break;
                case 31: primaryOffset = 43; break;
                case 32: primaryOffset = 1; break;
                case 33: primaryOffset = 11; break;
                case 34: primaryOffset = 18; break;
                case 35: primaryOffset = 46; break;
                case 36: primaryOffset = 26; break;
                case 37: primaryOffset = 3; break;
                case 38: primaryOffset = 54; break;
                case 39: primaryOffset = 7; break;
                case 40: primaryOffset = 25; break;
                case 41: primaryOffset = 28; break;
                case 42: primaryOffset = 35; break;
                case 43: primaryOffset = 9; break;
                case 44: primaryOffset = 47; break;
                case 45: primaryOffset = 56; break;
                case 46: primaryOffset = 12; break;
                case 47: primaryOffset = 2; break;
                case 48: primaryOffset = 40; break;
                case 49: primaryOffset = 38; break;
                case 50: primaryOffset = 22; break;
                case 51: primaryOffset = 48; break;
                case 52: primaryOffset = 45; break;
                case 53: primaryOffset = 52; break;
                case 54: primaryOffset = 23; break;
                case 55: primaryOffset = 16; break;
                case 56: primaryOffset = 29; break;
                case 57: primaryOffset = 37; break;
                case 58: primaryOffset = 58; break;
                case 59: primaryOffset = 19; break;
                case 60: primaryOffset = 41; break;
                case 61: primaryOffset = 6; break;
                case 62: primaryOffset = 8; break;
                default: primaryOffset = 4; break;
            }
            int off = primaryOffset;
            int[] multipliers = new int[6];
            for (int ml = 0; ml < 6; ml++) {
                // Splits bits 0 to 41 into six 7-bit fields, most significant first, and subtracts
                // the offset modulo 128; for example a field of 5 with offset 34 gives 5 - 34 =
                // -29, then 99.
                int raw = (int)(handle >>> 7L * (5 - ml) & 127L) - off;
                if (raw < 0) {
                    raw += 128;
                }
                multipliers[ml] = raw;
            }
            char[] chars = ((String)tableEncoded).toCharArray();
            for (int ci = 0; ci < chars.length; ci++) {
                // The six keys repeat over the characters; the first zero key stops decoding and
                // leaves the remaining characters as they are.
                int key = multipliers[ci % multipliers.length];
                if (key == 0) {
                    break;
                }
                chars[ci] = (char)(chars[ci] ^ key);
            }
            String realName = new String(chars);
            // The decoded name is stored for later calls, while resolvedCache keeps the encoded
            // String until a resolve method replaces it.
            nameCache[(int) offsetOffset] = realName;
            return (int) offsetOffset;
        }
        return (int) offsetOffset;
    }

    /**
     * Turns a handle into a Class, loading it by name with Class.forName on first use and caching
     * the Class in its slot.
     */
    private static Class resolveClass(long h) {
        int idx = decodeEntry(h);
        Object cached = resolvedCache[idx];
        Class<?> c;
        try {
            if (cached instanceof String) {
                String binaryName = nameCache[idx];
                String dotted = binaryName;
                c = Class.forName(dotted);
                resolvedCache[idx] = c;
                return c;
            }
        } catch (Exception e) {
            // Any loading failure becomes a RuntimeException carrying only the original message
            // text, not the exception as cause.
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }


    /**
     * Matches on both name and exact field type, and searches only fields declared directly in
     * owner.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field f : owner.getDeclaredFields())
            if (f.getName().equals(name) && f.getType() == type) return f;
        return null;
    }

    /**
     * Searches owner, then its interfaces depth first, returning the first match; superclasses are
     * not searched here.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field f = findDeclaredField(owner, name, type);
        if (f != null) return f;

        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findField(ifaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static Field resolveField(long h) {
        int idx = decodeEntry(h);
        Object cached = resolvedCache[idx];
        if (cached instanceof String) {
            // The decoded entry holds the owner class handle in base 36, the field name and the
            // type handle in base 36, separated by backspace characters.
            String packed = nameCache[idx];

            int sep0 = packed.indexOf('\b');
            Class<?> startClass = resolveClass(Long.parseLong(packed.substring(0, sep0), 36));
            int sep1 = packed.indexOf('\b', sep0 + 1);
            String fieldName = packed.substring(sep0 + 1, sep1);
            Class<?> fieldType = resolveClass(Long.parseLong(packed.substring(sep1 + 1), 36));

            // Walks from the start class up the superclass chain, checking each class's own fields
            // and then its interfaces, and caches the first match.
            for (Class<?> k = startClass; ; ) {
                Field f = findDeclaredField(k, fieldName, fieldType);
                if (f != null) {
                    resolvedCache[idx] = f;
                    return f;
                }
                Class[] ifaces = k.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findField(ifaces[i], fieldName, fieldType);
                        if (f != null) {
                            resolvedCache[idx] = f;
                            return f;
                        }
                    }
                }
                // Reaching java.lang.Object with no match throws a RuntimeException naming the
                // class, type and field.
                if (k.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException").append(" in ")
                            .append(startClass.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                k = k.getSuperclass();
                // When getSuperclass returns null, as it does for interfaces, the walk continues
                // from the class resolved from a fixed handle.
                if (k == null) k = (Class) (resolveClass(245866567296172L));
            }
        }
        return (Field) cached;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class ret, int argc, Class[] args) {
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getReturnType() != ret) continue;
            Class<?>[] pa = m.getParameterTypes();
            if (pa.length != argc) continue;
            boolean ok = true;
            for (int i = 0; i < argc; i++) if (pa[i] != args[i]) { ok = false; break; }
            if (ok) return m;
        }
        return null;
    }

    private static Method findMethod(Class owner, String name, Class ret, int argc, Class[] args) {
        Method m = findDeclaredMethod(owner, name, ret, argc, args);
        if (m != null) return m;

        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethod(ifaces[i], name, ret, argc, args);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Resolves a method by owner, name, exact parameter types and exact return type, caching the
     * Method in its slot.
     */
    private static Method resolveMethod(long h) {
        int idx = decodeEntry(h);
        Object cached = resolvedCache[idx];

        if (cached instanceof String) {
            String packed = nameCache[idx];
            int sep0 = packed.indexOf('\b');
            Class<?> startClass = resolveClass(Long.parseLong(packed.substring(0, sep0), 36));
            int sep1 = packed.indexOf('\b', sep0 + 1);
            String methodName = packed.substring(sep0 + 1, sep1);

            // count segments to see if there are args
            int seps = 0, from = sep1;
            while ((from = packed.indexOf('\b', from + 1)) > -1) seps++;   // seps = 1 + argc

            Class<?>[] argTypes = new Class<?>[seps - 1];
            Class<?> retType = null;
            from = sep1 + 1;
            // The last type read is the return type; all earlier ones fill argTypes in order.
            for (int i = 0; i < seps; i++) {
                int next = packed.indexOf('\b', from);
                Class<?> t = resolveClass(Long.parseLong(packed.substring(from, next), 36));
                if (i < argTypes.length) argTypes[i] = t;
                else retType = t;
                from = next + 1;
            }

            // walk superclass chain
            for (Class<?> k = startClass; ; ) {
                Method m = findDeclaredMethod(k, methodName, retType, argTypes.length, argTypes);
                if (m != null) {
                    resolvedCache[idx] = m;
                    return m;
                }
                if (k.getName().equals("java.lang.Object")) break;
                k = k.getSuperclass();
                if (k == null) {
                    k = resolveClass(245866567296172L);
                    continue;
                }
            }

            // walk interfaces
            for (Class<?> k = startClass; ; ) {
                Class[] ifaces = k.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method m = findMethod(ifaces[i], methodName, retType, argTypes.length, argTypes);
                        if (m != null) {
                            resolvedCache[idx] = m;
                            return m;
                        }
                    }
                }
                if (k.getName().equals("java.lang.Object")) break;
                k = k.getSuperclass();
                if (k == null) k = (Class) (resolveClass(245866567296172L));
            }

            // With no match anywhere, the error lists the class, return type, name and parameter
            // types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ").append(startClass.getName()).append(' ')
                    .append(retType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < argTypes.length; i++) {
                sb.append(argTypes[i].getName());
                if (i + 1 < argTypes.length) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }


    /**
     * The first character of the mangled name selects a getter, setter, static getter, static
     * setter, virtual, static or special handle; any other character falls to the special case.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lk, MutableCallSite cs, String mangled,
                                             MethodType mt, long h) {
        char dispatch = (char) mangled.charAt(0);
        Field fld = null;
        Method met = null;
        try {
            MethodHandle mh;
            if (dispatch == 's' || dispatch == 252 || dispatch == 223 || dispatch == 'K') {      // 115 252 223 75
                fld = resolveField(h);
                Class<?> owner = fld.getDeclaringClass();
                String n = fld.getName();
                Class<?> t = fld.getType();
                if (dispatch == 's') {      // getField
                    mh = lk.findGetter(owner, n, t);
                } else if (dispatch == 252) {   // putField
                    mh = lk.findSetter(owner, n, t);
                } else if (dispatch == 223) {   // getStatic
                    mh = lk.findStaticGetter(owner, n, t);
                } else {                    // putStatic
                    mh = lk.findStaticSetter(owner, n, t);
                }
            } else {
                met = resolveMethod(h);
                Class<?> owner = met.getDeclaringClass();
                String n = met.getName();
                MethodType sig = MethodType.methodType(met.getReturnType(), met.getParameterTypes());
                if (dispatch == 243) {      // invokevirtual
                    mh = lk.findVirtual(owner, n, sig);
                } else if (dispatch == 186) {   // invokestatic
                    mh = lk.findStatic(owner, n, sig);
                } else {                    // invokespecial
                    mh = lk.findSpecial(owner, n, sig, lk.lookupClass());
                }
            }
            // Adds a trailing ignored long parameter, so the handle accepts the same arguments as
            // the call site, which passes the resolution handle last.
            return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Any lookup failure is reported with the resolved member, when there is one, and the
            // original exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append((fld != null) ? fld.toString() : (met != null ? met.toString() : " null "))
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Called on a site's first use: it reads the handle from the last operand, builds the direct
     * handle and relinks the site.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lk, MutableCallSite cs, String mangled,
                                          MethodType mt, Object[] ops) {
        try {
            long h = ((Long) ops[ops.length - 1]);
            MethodHandle mh = createHandle(lk, cs, mangled, mt, h);
            // Later calls through the site reach the direct handle and skip resolution entirely.
            cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            // The current call is completed by spreading the collected operands into the new
            // handle.
            return mh.asSpreader(Object[].class, ops.length).invoke(ops);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates a mutable site whose first target gathers all arguments into an array and calls
     * invokeBootstrap with the lookup, site, name and type already bound.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lk, String mangled, MethodType mt) {
        MutableCallSite cs = new MutableCallSite(mt);
        try {
            MethodHandle mh = invokeBootstrapHandle();
            mh = mh.asCollector(Object[].class, mt.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, lk, cs, mangled, mt);
            // The cast adapts the collector to the site's exact type, which setTarget requires.
            mh = MethodHandles.explicitCastArguments(mh, mt);
            cs.setTarget(mh);
            return cs;
        } catch (Exception e) {
            throw new RuntimeException((((("" + " : ") + mangled) + " : ") + mt.toString()), e);
        }
    }

    /**
     * Throws any Throwable, checked or not, unchanged; the declared RuntimeException return lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links, once, a call site through the bootstrap from decodeBootstrap with type (int, long) to
     * String, caches it in slot 0, then calls it with the given arguments.
     */
    private static String decodeText0(int length, long encoded) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(decodeBootstrap(), MethodHandles.lookup(),
                                "", decodeType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so each later call throws that same error from
                // cell.get().
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(length, encoded);
        } catch (Throwable failure) {
            // Failures from the call are rethrown unchanged, without wrapping.
            throw LinkageCell.pass(failure);
        }
    }

    /**
     * Looks up Strings.bootstrap once and caches the handle, or the failure, in slot 1 for all
     * three text decoders.
     */
    private static MethodHandle decodeBootstrap() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Strings.class,
                        "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // caching.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches the usual bootstrap shape: lookup, name and type, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeText0 but caches its own call site in slot 2.
     */
    private static String decodeText1(int length, long encoded) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(decodeBootstrap(), MethodHandles.lookup(),
                                "", decodeType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(length, encoded);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    /**
     * Same as decodeText0 but caches its own call site in slot 3.
     */
    private static String decodeText2(int length, long encoded) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(decodeBootstrap(), MethodHandles.lookup(),
                                "", decodeType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(length, encoded);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    /**
     * Caches in slot 4 a static handle of type invokeType looked up on SearchPanel.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, MethodHandles.lookup().findStatic(SearchPanel.class,
                        "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(4, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, site, mangled name and call type, then the collected operands as an Object array.
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class,
                String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds one lazily created result per slot: either a value or the LinkageError that creating
     * it raised.
     */
    private static final class LinkageCell {

        private static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);

        private final Object value;
        private final LinkageError error;

        private LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static LinkageCell keep(int index, Object value, LinkageError error) {
            // Only the first cell stored in a slot stays; a racing thread's cell is discarded and
            // the stored one is returned, so all callers share one result.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on every access rather than retried.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap with lookup, name and type, and requires a CallSite whose target
         * type equals the requested type.
         */
        private static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object result = bootstrap.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Maps a reflective exception to the nearest LinkageError; a LinkageError already set as
         * its cause is returned as is.
         */
        private static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            // Later checks override earlier ones, and the default covers any reflective exception
            // not listed.
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }

    }

    /**
     * Package-level accessors used from outside the class; they read or set private state of the
     * given panel.
     */
    static Button getSearchField(SearchPanel panel) {

        return panel.searchField;
    }

    static FloatingWindow getResultsPanel(SearchPanel panel) {
        return panel.resultsPanel;
    }

    /**
     * The request stays pending until the next draw consumes it; the argument is returned
     * unchanged.
     */
    static boolean setForceSearch(SearchPanel panel, boolean b) {
        panel.forceSearch = b;
        return b;
    }
}
