/*
 * Builds a centered floating window that lists registered modules by category, with category
 * buttons on the left, a scroller of module panels plus a footer in the middle, and module bodies
 * on the right. Choosing a category first puts back any panels taken earlier. It then moves each
 * matching ModulePanel out of its current parent into the middle scroller, recording a snapshot
 * and the parent's original child list so clearEntries can restore both. The static half resolves
 * text, classes, fields and methods lazily from long keys, caching each result in cachedValues,
 * cachedStrings and the Linkage cells, and links call sites through method handles.
 */
package app.linkage;

import java.awt.Insets;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ResearchPanel extends FloatingWindow {

	private Container leftColumn;
	private Container middleColumn;
	private Container rightColumn;
	private ScrollPane leftScroller;
	private ScrollPane rightScroller;
	/**
	 * Holds one button for each category except NONE; selectCategory recolors every button through
	 * this map, so a category missing here has no button to highlight.
	 */
	private HashMap<Category, IconPanel> categoryButtons = new HashMap();
	private LabelPanel footer;
	private boolean pendingRefresh;
	/**
	 * Owned by this window and built in the constructor with a single note label, starting
	 * disabled and collapsed.
	 */
	public FloatingWindow subPanel = new OwnedPanel(this, lookupSubPanelTitle(2765, 334333381606836L), false);
	/**
	 * Each borrowed panel mapped to the snapshot taken just before it was moved; clearEntries
	 * restores every snapshot and then empties the map.
	 */
	private Map<Widget, DataSnapshot> pendingEntries = new HashMap();
	/**
	 * Each parent's child list as it was before the first panel was taken from it; only the first
	 * copy is kept, so later borrows from the same parent never overwrite the original order.
	 */
	private Map<Container6, List<Element>> savedChildren = new HashMap();
	/**
	 * Per-index slot that starts as encoded text or a Class and is replaced by the resolved Class,
	 * Field or Method on first use, so later lookups skip all parsing.
	 */
	private static final Object[] cachedValues = new Object[5];
	/**
	 * Decoded text per slot; a non-null entry tells decodeEntry that the slot needs no further
	 * work.
	 */
	private static final String[] cachedStrings = new String[5];

	static {
		// Runs once at class initialization; the two array fields above are initialized first
		// because they come before this block.
		initTables();
	}

	public ResearchPanel() {
		// The window starts hidden and collapsed (set below), so building it shows nothing until
		// it is enabled elsewhere.
		super(Strings.get(2764), false);
		this.getContent().setColor(new Color(45, 45, 45, 255));
		this.leftColumn = new Container(false);
		this.leftColumn.setColor(new Color(25, 25, 25, 255));
		this.leftColumn.setLayout(new DeferredLayout(0.0, 0.0, 5000, 1, new Insets(0, 0, 0, 0)));
		this.middleColumn = new Container(false);
		this.middleColumn.setLayout(new GridLayout(0.0, 0.0, 2, 1, new Insets(0, 0, 0, 0)));
		this.leftScroller = new ScrollPane(false);
		this.leftScroller.setHeight(100.0D);
		this.leftScroller.setWidth(80.0D);
		this.middleColumn.addChild(this.leftScroller);
		this.rightColumn = new Container(false);
		this.rightColumn.setLayout(new DeferredLayout(0.0, 0.0, 1, 1, new Insets(0, 0, 0, 0)));
		this.rightScroller = new ScrollPane(false);
		this.rightScroller.setHeight(145.0D);
		this.rightColumn.addChild(this.rightScroller);
		// The three columns are added below in the order left, middle, right, and that call order
		// decides where each one sits.
		this.getContent().setLayout(new DeferredLayout(0.0, 0.0, 1, 3, new Insets(0, 0, 0, 0)));
		this.getContent().setHeight(145.0D);
		this.getContent().setWidth(80.0D);
		this.getContent().setEnabled2(true);
		this.getContent().setInteractive(false);
		this.getContent().setColor(new Color(25, 25, 25, 255));
		this.addContent(this.leftColumn);
		this.addContent(this.middleColumn);
		this.addContent(this.rightColumn);
		// NONE is skipped, so it never gets a button or an entry in categoryButtons.
		Iterator localIterator1 = Category.all().iterator();

		while (localIterator1.hasNext()) {
			Category category = (Category) localIterator1.next();
			if (!category.equals(Category.NONE)) {
				IconPanel btn = new IconPanel(category.getDisplayName(), 14.0F, 14.0F, 0.75F, true);
				this.leftColumn.addChild(btn);
				btn.setTextColor(Color.GRAY);
				// The listener is given this panel and the button's category, which ties each
				// button to one category.
				btn.addListener(new KeyReleaseHandler(this, category));
				this.categoryButtons.put(category, btn);
				btn.setBorderColor(Color.BLACK);
			}
		}

		this.setCollapsible(false);
		this.setEnabled(false);
		this.setCollapsed(true);
		// The footer sits under the left scroller in the middle column. draw subtracts its height
		// from the scroller's height, and selectCategory shows it only for ALL.
		this.footer = new LabelPanel(lookupFooterText(2766, 334333381606836L), true);
		this.footer.setWidth(80.0D);
		this.footer.setHeight(10.0D);
		this.footer.addListener(new ControlListener(this));
		this.middleColumn.addChild(this.footer);
		this.subPanel.getContent().setLayout(new GridLayout(0.0, 0.0, 1, 1, new Insets(0, 0, 0, 0)));
		TextLabel2 text = new TextLabel2(lookupNoteText(2767, 334333381606836L), Font2.DEFAULT, 1.0D);
		text.setHeight(10.0D);
		text.setWidth(100.0D);
		this.subPanel.addContent(text);
		this.subPanel.setVisible(true);
		this.subPanel.setCollapsible(false);
		this.subPanel.setEnabled(false);
		this.subPanel.setCollapsed(true);
	}

	private void onCreate() {
	}

	/**
	 * Gives back every borrowed panel. Each panel leaves the middle scroller and has its snapshot
	 * restored, then each parent's child list is replaced by its saved copy. Both maps are then
	 * emptied, so calling this again, or on empty maps, only clears the middle view.
	 */
	private void clearEntries() {
		Iterator localIterator = this.pendingEntries.entrySet().iterator();

		while (localIterator.hasNext()) {
			Entry<Widget, DataSnapshot> entry = (Entry) localIterator.next();
			this.leftScroller.getView().removeChild(entry.getKey());
			DataSnapshot.restore(entry.getValue());
		}

		// each parent gets its children back in the order they had before any was borrowed
		for (Entry<Container6, List<Element>> saved : this.savedChildren.entrySet()) {
			saved.getKey().getChildren().clear();
			saved.getKey().getChildren().addAll(saved.getValue());
		}

		this.pendingEntries.clear();
		this.savedChildren.clear();
		this.leftScroller.getView().clearChildren();
	}

	/**
	 * Does nothing for a panel that is already borrowed, so a panel listed twice is moved only
	 * once. The snapshot is taken while the panel is still in its old parent, and clearing its
	 * clip bounds keeps the old parent's clip from cutting it off in the scroller. Its body goes
	 * to the right scroller, where draw measures it.
	 */
	private void addNode(ModulePanel node) {
		if (!this.pendingEntries.containsKey(node)) {
			Container6 parent = node.getParent();
			if (!this.savedChildren.containsKey(parent)) {
				this.savedChildren.put(parent, new ArrayList(parent.getChildren()));
			}

			((Map) this.pendingEntries).put(node, new DataSnapshot(node));
			parent.removeChild(node);
			node.setClipBounds((Rect) null);
			this.leftScroller.getView().addChild(node);
			node.refresh();
			this.rightScroller.getView().addChild(node.getBody());
		}
	}

	/**
	 * Always starts from a clean state by calling clearEntries, so panels from the previous
	 * category are back in their parents before new ones are borrowed.
	 */
	private void selectCategory(Category category) {
		this.clearEntries();
		Iterator localIterator = this.categoryButtons.keySet().iterator();

		while (localIterator.hasNext()) {
			Category key = (Category) localIterator.next();
			this.categoryButtons.get(key).setTextColor(Color.GRAY);
		}

		this.categoryButtons.get(category).setTextColor(Color.WHITE);
		this.rightScroller.getView().clearChildren();
		this.rightScroller.setWidth(0.0D);
		// For ALL the list is copied again in registry order. Any other category is sorted by
		// name, so modules named B and A in that category are listed A then B.
		List<Module3> features = new ArrayList(App.instance.getRegistry().getModules());
		boolean showAll = category == Category.ALL;
		if (showAll) {
			features = new ArrayList(App.instance.getRegistry().getModules());
		} else {
			Collections.sort(features, Comparator.comparing(Module3::getName));
		}

		Iterator localIterator1 = ((List) features).iterator();

		while (localIterator1.hasNext()) {
			Module3 feature = (Module3) localIterator1.next();
			// ALL takes every module; otherwise only modules of exactly this category are moved
			// in.
			if (feature.getCategory().equals(category) || showAll) {
				ModulePanel node = feature.getPanel();
				// Panels are expanded for a single category and collapsed for ALL, where the list
				// would otherwise grow long.
				node.setExpanded(!showAll);
				this.addNode(node);
				node.setWidth(80.0D);
			}
		}

		// The footer takes 8 units of height and is visible only for ALL; at height 0 draw gives
		// the whole content height to the scroller.
		if (showAll) {
			this.footer.setHeight(8.0D);
		} else {
			this.footer.setHeight(0.0D);
		}

		this.footer.getLabel().setScale(0.75D);
		this.footer.setVisible(showAll);
	}

	@Override
	public void draw(boolean hud) {
		super.draw(true);
		Resolution screen = Resolution.create(new GameClient(), GameClient.getScreenWidth(), GameClient.getScreenHeight());
		float width = screen.getWidth();
		float height = screen.getHeight();
		// For example, a content height of 145 with an 8-unit footer gives the middle scroller
		// 137.
		this.leftScroller.setHeight(this.getContent().getHeight() - this.footer.getHeight());
		GuiState.current.clear();
		GuiState.current.setActive(true);
		double maxChildWidth = 0.0D;
		Iterator localIterator2 = this.rightScroller.getView().getChildren().iterator();

		// Finds the widest visible body; hidden bodies do not count, so a list with no visible
		// body gives 0.
		while (localIterator2.hasNext()) {
			Element child = (Element) localIterator2.next();
			if (child.isVisible() && child.getWidth() > maxChildWidth) {
				maxChildWidth = child.getWidth();
			}
		}

		this.rightScroller.setHeight(this.getContent().getHeight());
		// the detail column is only shown when some entry has a visible body
		this.rightColumn.setVisible(maxChildWidth != 0.0D);
		// Centers the left column plus the 80-unit middle width. For example, a screen width of
		// 480 and a left column of 60 give x = 240 − 70 = 170.
		this.setX((double) (width / 2.0F) - (this.leftColumn.getWidth() + 80.0D) / 2.0D);
		this.setY((double) (height / 2.0F) - this.getHeight() / 2.0D);
	}

	@Override
	public void update() {
		super.update();
	}

	public void showAll() {
		this.selectCategory(Category.ALL);
	}

	public void reset() {
		this.clearEntries();
	}

	/**
	 * Calls setEnabled(true) on every ModulePanel in the middle view other than the given one. It
	 * acts only when GuiState's active-tab getter equals its activeTab field.
	 */
	public void deselectOthers(ModulePanel widget, boolean flag) {
		if (widget instanceof ModulePanel) {
			if (GuiState.current.getActiveTab().equals(GuiState.current.activeTab)) {
				Iterator localIterator = this.leftScroller.getView().getChildren().iterator();

				while (localIterator.hasNext()) {
					Element child = (Element) localIterator.next();
					if (!child.equals(widget) && child instanceof ModulePanel) {
						((ModulePanel) child).setEnabled(true);
					}
				}

			}
		}
	}

	/**
	 * Static route into the private selectCategory for callers holding a panel reference.
	 */
	static void selectCategory(ResearchPanel panel, Category category) {
		panel.selectCategory(category);
	}

	/**
	 * Static route into the private onCreate, which does nothing.
	 */
	static void onCreate(ResearchPanel panel) {
		panel.onCreate();
	}

	// Decodes the table entry selected by the key in place and returns its index.
	private static int decodeEntry(long key) {
		// The top 18 bits of the key pick the slot; the bits below them carry the decoding
		// parameters.
		int index = (int) (key >>> 46);
		// Already decoded, or the slot holds a resolved object rather than text, so there is
		// nothing to do.
		if (cachedStrings[index] != null) {
			return index;
		} else {
			Object tmp = cachedValues[index];
			if (!(tmp instanceof String)) {
				return index;
			} else {
				int opaque;
				// The six bits at positions 42 to 47 pick a fixed value from this table; every
				// case yields a value below 64.
				switch ((int) (key >>> 42 & 63L)) {
					case 0:
						opaque = 35;
						break;
					case 1:
						opaque = 39;
						break;
					case 2:
						opaque = 55;
						break;
					case 3:
						opaque = 47;
						break;
					case 4:
						opaque = 19;
						break;
					case 5:
						opaque = 21;
						break;
					case 6:
						opaque = 14;
						break;
					case 7:
						opaque = 20;
						break;
					case 8:
						opaque = 61;
						break;
					case 9:
						opaque = 25;
						break;
					case 10:
						opaque = 43;
						break;
					case 11:
						opaque = 6;
						break;
					case 12:
						opaque = 1;
						break;
					case 13:
						opaque = 53;
						break;
					case 14:
						opaque = 18;
						break;
					case 15:
						opaque = 22;
						break;
					case 16:
						opaque = 31;
						break;
					case 17:
						opaque = 4;
						break;
					case 18:
						opaque = 26;
						break;
					case 19:
						opaque = 3;
						break;
					case 20:
						opaque = 63;
						break;
					case 21:
						opaque = 8;
						break;
					case 22:
						opaque = 51;
						break;
					case 23:
						opaque = 54;
						break;
					case 24:
						opaque = 9;
						break;
					case 25:
						opaque = 13;
						break;
					case 26:
						opaque = 34;
						break;
					case 27:
						opaque = 29;
						break;
					case 28:
						opaque = 36;
						break;
					case 29:
						opaque = 15;
						break;
					case 30:
						opaque = 16;
						break;
					case 31:
						opaque = 5;
						break;
					case 32:
						opaque = 33;
						break;
					case 33:
						opaque = 32;
						break;
					case 34:
						opaque = 41;
						break;
					case 35:
						opaque = 27;
						break;
					case 36:
						opaque = 24;
						break;
					case 37:
						opaque = 60;
						break;
					case 38:
						opaque = 50;
						break;
					case 39:
						opaque = 38;
						break;
					case 40:
						opaque = 57;
						break;
					case 41:
						opaque = 52;
						break;
					case 42:
						opaque = 49;
						break;
					case 43:
						opaque = 48;
						break;
					case 44:
						opaque = 56;
						break;
					case 45:
						opaque = 28;
						break;
					case 46:
						opaque = 37;
						break;
					case 47:
						opaque = 2;
						break;
					case 48:
						opaque = 40;
						break;
					case 49:
						opaque = 42;
						break;
					case 50:
						opaque = 11;
						break;
					case 51:
						opaque = 59;
						break;
					case 52:
						opaque = 23;
						break;
					case 53:
						opaque = 7;
						break;
					case 54:
						opaque = 62;
						break;
					case 55:
						opaque = 46;
						break;
					case 56:
						opaque = 30;
						break;
					case 57:
						opaque = 10;
						break;
					case 58:
						opaque = 45;
						break;
					case 59:
						opaque = 0;
						break;
					case 60:
						opaque = 58;
						break;
					case 61:
						opaque = 44;
						break;
					case 62:
						opaque = 12;
						break;
					default:
						opaque = 17;
				}

				int key1 = opaque;
				int[] mask = new int[6];

				// Takes six 7-bit fields from the low 42 bits, highest first, and subtracts the
				// picked value modulo 128. For example, a field of 10 with a picked value of 30
				// gives −20, which wraps to 108.
				for (int i = 0; i < 6; ++i) {
					int j = (int) (key >>> 7 * (5 - i) & 127L) - key1;
					if (j < 0) {
						j += 128;
					}

					mask[i] = j;
				}

				char[] chars = ((String) tmp).toCharArray();

				// XORs the characters with the mask in a repeating cycle of six. It stops at the
				// first zero mask entry and leaves the remaining characters unchanged.
				for (int i = 0; i < chars.length; ++i) {
					int m;
					if ((m = mask[i % mask.length]) == 0) {
						break;
					}

					int j = chars[i];
					j ^= m;
					chars[i] = (char) j;
				}

				// Stored so the next call for this key returns at the first check.
				cachedStrings[index] = new String(chars);
				return index;
			}
		}
	}

	/**
	 * Slot 1 is preset to the primitive int class with its text already filled, so decodeEntry
	 * returns at once and resolveClass hands back that Class unchanged. The other four slots hold
	 * text for decodeEntry.
	 */
	private static void initTables() {
		Object[] values = cachedValues;
		values[0] = "";
		values[1] = Integer.TYPE;
		cachedStrings[1] = "java/lang/Integer";
		values[2] = "";
		values[3] = "";
		values[4] = "";
	}

	/**
	 * Loads the class named by the decoded text and caches the Class in place of the text. A slot
	 * that already holds a Class is returned as it is. A load failure becomes a RuntimeException
	 * carrying only the original message.
	 */
	private static Class resolveClass(long key) {
		Object cls = null;
		int index = decodeEntry(key);
		Object tmp_ = cachedValues[index];

		try {
			if (tmp_ instanceof String) {
				cls = Class.forName(cachedStrings[index]);
				cachedValues[index] = cls;
				return (Class) cls;
			}
		} catch (Exception me) {
			throw new RuntimeException(me.toString());
		}

		return (Class) tmp_;
	}

	/**
	 * Matches on the exact field name and exact field type among declared fields only, and returns
	 * null when nothing matches.
	 */
	private static Field findDeclaredField(Class type, String name, Class ftype) {
		Field[] fields = type.getDeclaredFields();

		for (int i = 0; i < fields.length; ++i) {
			if (fields[i].getName().equals(name) && fields[i].getType() == ftype) {
				return fields[i];
			}
		}

		return null;
	}

	/**
	 * Searches the type, then its superinterfaces depth-first, but not its superclasses.
	 */
	private static Field findField(Class type, String name, Class ftype) {
		Field field;
		if ((field = findDeclaredField(type, name, ftype)) != null) {
			return field;
		} else {
			Class[] interfaces;
			if ((interfaces = type.getInterfaces()) != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					if ((field = findField(interfaces[i], name, ftype)) != null) {
						return field;
					}
				}
			}

			return null;
		}
	}

	private static Field resolveField(long key) {
		int index = decodeEntry(key);
		Object tmp_ = cachedValues[index];
		// The text has three parts joined by character 8: a base-36 key for the owner class, the
		// field name, and a base-36 key for the field type. Both keys are resolved through
		// resolveClass.
		if (tmp_ instanceof String) {
			String tmp = cachedStrings[index];
			int idx = tmp.indexOf(8);
			Class pcls = resolveClass(Long.parseLong(tmp.substring(0, idx), 36));
			int nidx = idx + 1;
			idx = tmp.indexOf(8, nidx);
			String name = tmp.substring(nidx, idx);
			++idx;
			Class ftype = resolveClass(Long.parseLong(tmp.substring(idx), 36));
			Class cls = pcls;

			// Checks the owner, then its interfaces, then moves up the superclass chain. When
			// java.lang.Object is reached without a match it throws, and a found field is cached
			// in the slot.
			while (true) {
				Field field;
				if ((field = findDeclaredField(cls, name, ftype)) != null) {
					cachedValues[index] = field;
					return field;
				}

				Class[] interfaces;
				if ((interfaces = cls.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						if ((field = findField(interfaces[i], name, ftype)) != null) {
							cachedValues[index] = field;
							return field;
						}
					}
				}

				if (cls.getName().equals("java.lang.Object")) {
					StringBuffer s = new StringBuffer();
					s.append("NoSuchFieldException in ").append(pcls.getName()).append(' ').append(ftype.getName()).append(' ').append(name);
					throw new RuntimeException(s.toString());
				}

				cls = cls.getSuperclass();
				// A class without a superclass falls back to the class resolved from a fixed key,
				// so the walk can still reach java.lang.Object.
				if (cls == null) {
					cls = resolveClass(274610640958929L);
				}
			}
		} else {
			return (Field) tmp_;
		}
	}

	/**
	 * The inner loop stops at the first parameter type that differs, so i equals nargs only when
	 * every type matches exactly. The return type must match exactly too.
	 */
	private static Method findDeclaredMethod(Class type, String name, Class rtype, int nargs, Class[] argtypes) {
		Method[] methods = type.getDeclaredMethods();

		int i;
		for (int j = 0; j < methods.length; ++j) {
			if (methods[j].getName().equals(name) && methods[j].getReturnType() == rtype) {
				Class[] mytypes = methods[j].getParameterTypes();
				if (mytypes.length == nargs) {
					for (i = 0; i < nargs && mytypes[i] == argtypes[i]; ++i) {
					}

					if (i == nargs) {
						return methods[j];
					}
				}
			}
		}

		return null;
	}

	/**
	 * Searches declared methods of the type, then its superinterfaces recursively; superclasses
	 * are not searched here.
	 */
	private static Method findMethod(Class type, String name, Class rtype, int nargs, Class[] argtypes) {
		Method method;
		if ((method = findDeclaredMethod(type, name, rtype, nargs, argtypes)) != null) {
			return method;
		} else {
			Class[] interfaces;
			if ((interfaces = type.getInterfaces()) != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					if ((method = findMethod(interfaces[i], name, rtype, nargs, argtypes)) != null) {
						return method;
					}
				}
			}

			return null;
		}
	}

	private static Method resolveMethod(long key) {
		int index = decodeEntry(key);
		Object tmp_ = cachedValues[index];
		if (tmp_ instanceof String) {
			String tmp = cachedStrings[index];
			// The text holds the owner key, the method name, then one base-36 class key per
			// parameter followed by one for the return type.
			int idx = tmp.indexOf(8);
			Class pcls = resolveClass(Long.parseLong(tmp.substring(0, idx), 36));
			int nidx = idx + 1;
			idx = tmp.indexOf(8, nidx);
			String name = tmp.substring(nidx, idx);

			// count the type entries after the name: the parameters followed by the return type
			int nargs = -1;
			int pos = idx;
			do {
				++nargs;
				++pos;
			} while ((pos = tmp.indexOf(8, pos)) > -1);

			// With one parameter key and a return key, each ending in a separator, the loop leaves
			// nargs at 2 and this step gives 1. Every type entry, the last included, must end with
			// a separator, or the parse below gets −1 as an end index.
			--nargs;
			Class[] argtypes = new Class[nargs];
			Class rtype = null;
			nidx = idx + 1;

			int i;
			// Resolves nargs + 1 keys; the last one resolved is left in rtype as the return type.
			for (i = 0; i < nargs + 1; ++i) {
				idx = tmp.indexOf(8, nidx);
				rtype = resolveClass(Long.parseLong(tmp.substring(nidx, idx), 36));
				if (i < nargs) {
					argtypes[i] = rtype;
				}

				nidx = idx + 1;
			}

			Class cls = pcls;
			Method method;
			// The first pass looks only at declared methods up the superclass chain, so a method
			// in any superclass wins over one found through an interface.
			while (true) {
				if ((method = findDeclaredMethod(cls, name, rtype, nargs, argtypes)) != null) {
					cachedValues[index] = method;
					return method;
				}

				if (cls.getName().equals("java.lang.Object")) {
					break;
				}

				if ((cls = cls.getSuperclass()) == null) {
					cls = resolveClass(274610640958929L);
					continue;
				}
			}

			// The second pass tries the interfaces of each class in the same chain.
			cls = pcls;
			while (true) {
				Class[] interfaces;
				if ((interfaces = cls.getInterfaces()) != null) {
					for (i = 0; i < interfaces.length; ++i) {
						if ((method = findMethod(interfaces[i], name, rtype, nargs, argtypes)) != null) {
							cachedValues[index] = method;
							return method;
						}
					}
				}

				if (cls.getName().equals("java.lang.Object")) {
					break;
				}

				if ((cls = cls.getSuperclass()) == null) {
					cls = resolveClass(274610640958929L);
				}
			}

			// Reached only when both passes fail; the message lists the owner, return type, name
			// and parameter types.
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchMethodException in ").append(pcls.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');

			for (i = 0; i < nargs; ++i) {
				buf.append(argtypes[i].getName());
				if (i + 1 < nargs) {
					buf.append(", ");
				}
			}

			buf.append(')');
			throw new RuntimeException(buf.toString());
		} else {
			return (Method) tmp_;
		}
	}

	/**
	 * The first character of the call name picks the handle kind. Four values select field access
	 * (getter, setter, static getter, static setter) through resolveField. Any other value
	 * resolves a Method and picks a virtual handle, a static handle, or a special handle with the
	 * lookup class as caller.
	 */
	private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		Object handle = null;
		Field f = null;
		Method m = null;

		try {
			char cmd;
			Class rcls;
			if ((cmd = name.charAt(0)) != 97 && cmd != 108 && cmd != 195 && cmd != 113) {
				m = resolveMethod(key);
				rcls = m.getDeclaringClass();
				String mname = m.getName();
				MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (cmd == 194) {
					handle = lookup.findVirtual(rcls, mname, mt);
				} else if (cmd == 120) {
					handle = lookup.findStatic(rcls, mname, mt);
				} else {
					handle = lookup.findSpecial(rcls, mname, mt, lookup.lookupClass());
				}
			} else {
				f = resolveField(key);
				rcls = f.getDeclaringClass();
				String fname = f.getName();
				Class ftype = f.getType();
				if (cmd == 97) {
					handle = lookup.findGetter(rcls, fname, ftype);
				} else if (cmd == 108) {
					handle = lookup.findSetter(rcls, fname, ftype);
				} else if (cmd == 195) {
					handle = lookup.findStaticGetter(rcls, fname, ftype);
				} else {
					handle = lookup.findStaticSetter(rcls, fname, ftype);
				}
			}

			// the trailing long argument is the lookup key and is not passed on
			return MethodHandles.dropArguments((MethodHandle) handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
		} catch (Exception e) {
			// Wraps any failure in a message naming the member that was being linked, or " null "
			// when resolution itself failed.
			StringBuilder msg = new StringBuilder();
			msg.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(msg.toString());
		}
	}

	/**
	 * Handles the first call through a site. It builds the handle from the key in the last
	 * argument and installs it, cast to the call type, as the site's target so later calls go
	 * straight to the member. It then runs this call with the same arguments, key included, since
	 * the handle drops that key.
	 */
	private static Object invokeLinked(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
		try {
			Object[] fargs = args;
			MethodHandle handle = createHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, fargs.length).invoke(fargs);
		} catch (Throwable me) {
			throw rethrow(me);
		}
	}

	/**
	 * The site starts with a target that binds the lookup, the site, the name and the type in
	 * front of the invoker handle and collects the call's own arguments into an Object[], which
	 * matches invokeSiteType. The first call therefore reaches that invoker, which can replace the
	 * target.
	 */
	private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		Object handle = null;

		try {
			handle = MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, ((MethodType) type).parameterCount()), 0, new Object[] { lookup, site, name, type });
			site.setTarget(MethodHandles.explicitCastArguments((MethodHandle) handle, (MethodType) type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + ((MethodType) type).toString(), e);
		}
	}

	/**
	 * Throws any Throwable without declaring it, through an unchecked generic cast. It never
	 * returns; the return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Cell 0 stores the call site the first time, or the LinkageError that building it raised, so
	 * a failure is thrown again on every later call. The site comes from Strings.bootstrap with an
	 * (int, long) to String type and is then invoked with the index and key.
	 */
	private static String lookupSubPanelTitle(int index, long key) {
		Linkage rec = (Linkage) Linkage.cells.get(0);
		if (rec == null) {
			try {
				rec = Linkage.keep(0, Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
			} catch (LinkageError sme) {
				rec = Linkage.keep(0, null, sme);
			}
		}

		Object value;
		try {
			CallSite site = (CallSite) rec.get();
			MethodHandle handle = site.getTarget();
			value = (String) handle.invokeExact(index, key);
			return (String) value;
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 stores the handle to Strings.bootstrap, or the error from finding it, converted to a
	 * LinkageError by failure.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage rec = (Linkage) Linkage.cells.get(1);
		if (rec == null) {
			try {
				rec = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException rose) {
				rec = Linkage.keep(1, null, Linkage.failure(rose));
			} catch (LinkageError sme) {
				rec = Linkage.keep(1, null, sme);
			}
		}

		return (MethodHandle) rec.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Works like lookupSubPanelTitle but uses its own cell 2, so each lookup method keeps a
	 * separate site.
	 */
	private static String lookupFooterText(int index, long key) {
		Linkage rec = (Linkage) Linkage.cells.get(2);
		if (rec == null) {
			try {
				rec = Linkage.keep(2, Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
			} catch (LinkageError sme) {
				rec = Linkage.keep(2, null, sme);
			}
		}

		Object value;
		try {
			CallSite site = (CallSite) rec.get();
			MethodHandle handle = site.getTarget();
			value = (String) handle.invokeExact(index, key);
			return (String) value;
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Works like lookupSubPanelTitle but uses cell 3.
	 */
	private static String lookupNoteText(int index, long key) {
		Linkage rec = (Linkage) Linkage.cells.get(3);
		if (rec == null) {
			try {
				rec = Linkage.keep(3, Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
			} catch (LinkageError sme) {
				rec = Linkage.keep(3, null, sme);
			}
		}

		Object value;
		try {
			CallSite site = (CallSite) rec.get();
			MethodHandle handle = site.getTarget();
			value = (String) handle.invokeExact(index, key);
			return (String) value;
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 4 stores the static handle of type invokeSiteType that bootstrap binds into every new
	 * site.
	 */
	private static MethodHandle invokerHandle() {
		Linkage rec = (Linkage) Linkage.cells.get(4);
		if (rec == null) {
			try {
				rec = Linkage.keep(4, MethodHandles.lookup().findStatic(ResearchPanel.class, "", invokeSiteType()), null);
			} catch (ReflectiveOperationException rose) {
				rec = Linkage.keep(4, null, Linkage.failure(rose));
			} catch (LinkageError sme) {
				rec = Linkage.keep(4, null, sme);
			}
		}

		return (MethodHandle) rec.get();
	}

	private static MethodType invokeSiteType() {
		Class<?>[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Holds either a linked value or the LinkageError raised while linking it. The five cells are
	 * filled at most once each and are used as indices 0 to 4 by the methods above.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet fills only an empty cell, and the method then returns whatever the cell
		 * holds, so threads racing on a first call all use the same record.
		 */
		static Linkage keep(int index, Object value, LinkageError thrown) {
			cells.compareAndSet(index, null, new Linkage(value, thrown));
			return (Linkage) cells.get(index);
		}

		/**
		 * Throws the stored error each time, so a failed link keeps failing instead of retrying.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Runs the bootstrap handle and accepts the result only if it is a CallSite whose target
		 * type equals the requested type in args[2]. Errors pass through unchanged; any other
		 * throwable becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle handle, Object... args) {
			try {
				Object made = handle.invokeWithArguments(args);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else {
					if (!((CallSite) made).getTarget().type().equals(args[2])) {
						throw new WrongMethodTypeException();
					}

					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a handle whose first of at least two parameters is a Lookup. Its result goes
		 * through an identity handle of the type in args[2], which casts it to that type.
		 */
		static Object constant(MethodHandle handle, Object... args) {
			try {
				if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == Lookup.class) {
					MethodHandle identity = MethodHandles.identity((Class) args[2]);
					return identity.invoke(handle.invokeWithArguments(args));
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
		 * Reuses the cause when it is already a LinkageError. Otherwise it maps illegal access,
		 * missing method and missing field to their matching errors, and any other exception to
		 * IncompatibleClassChangeError. The original cause, or else the exception itself, is
		 * attached as the cause.
		 */
		static LinkageError failure(ReflectiveOperationException roe) {
			LinkageError lme;
			if (roe.getCause() instanceof LinkageError) {
				lme = (LinkageError) roe.getCause();
			} else {
				lme = new IncompatibleClassChangeError(roe.getMessage());
				if (roe instanceof IllegalAccessException) {
					lme = new IllegalAccessError(roe.getMessage());
				}

				if (roe instanceof NoSuchMethodException) {
					lme = new NoSuchMethodError(roe.getMessage());
				}

				if (roe instanceof NoSuchFieldException) {
					lme = new NoSuchFieldError(roe.getMessage());
				}

				lme.initCause(roe.getCause() == null ? roe : roe.getCause());
			}

			return (LinkageError) lme;
		}

		/**
		 * Throws any Throwable without declaring it, the same way as rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
