/*
 * Provides the base for GUI elements: a bounds rectangle, a list of child elements, click handlers
 * keyed by rectangles, tick and change listeners, and a lazily built tooltip. Each update runs
 * tick listeners, measures mouse movement, lays out, updates children and advances a hover counter
 * for the tooltip; draw, key and click events recurse into children only while the widget is
 * visible. copyTree shallow-clones a widget and rebuilds its child list from recursive copies. The
 * static half turns packed long keys into classes, fields and methods through a small table of
 * encoded strings, binds them into MutableCallSite targets, and checkFlag calls one such linked
 * site for isHighlighted.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import org.lwjgl.input.Mouse;

public abstract class Widget implements Element,Container6,Cloneable{

	/**
	 * Not final because copyTree must give each clone its own list; super.clone alone would leave
	 * the copy sharing this list with the original.
	 */
	private List<Element> children=new ArrayList<>();
	/**
	 * Insertion order matters: onMouseClicked walks the entries backwards. Putting an existing
	 * Rect key again replaces its handler but keeps its original position.
	 */
	private final Map<Rect,SlotHandler> handlers=new LinkedHashMap<>();
	public java.awt.Color color=DEFAULT_COLOR;
	protected Layout layout;
	/**
	 * Stays null until the first visible update, so both deltas remain 0 on that first frame.
	 */
	protected IntPair lastMousePos;
	protected int deltaX=0;
	protected int deltaY=0;
	protected Set<Listener2> tickListeners=new HashSet<>();
	protected Set<ChangeListener> listeners=new HashSet<>();
	/**
	 * The widget starts far off-screen with zero size until a layout or the setters place it.
	 */
	private Rect bounds =new Rect(-10000.0,-10000.0,0.0,0.0);
	private Rect clipBounds =null;
	private java.awt.Color borderColor=DEFAULT_BORDER_COLOR;
	private boolean visible=true;
	private Container6 parent;
	private ConfigEntry entry;
	private boolean enabled=true;
	private TextLabel2 tooltip;
	/**
	 * Held only until update creates the tooltip; after that, setTooltipText writes straight to
	 * the tooltip.
	 */
	private String tooltipText="";
	/**
	 * Counts consecutive updates with the mouse over the widget and is reset to 0 when it leaves.
	 */
	private long hoverTicks;
	private boolean highlighted;
	private boolean hoverable;
	private java.awt.Color hoverColor;
	private boolean interactive=true;
	private static int stage;
	/**
	 * Per slot, holds an encoded String until first use, then the resolved Class, Field or Method
	 * replaces it.
	 */
	private static final Object[] resolvedCache=new Object[4];
	/**
	 * Decoded text per slot; the slot index comes from the top bits of a packed key, so it must
	 * stay below the array length.
	 */
	private static final String[] decodedStrings=new String[4];
	static{
		// Must run before any decode, because it fills the slots that decodeString and the
		// resolvers read.
		initStringCache();
		if (getStage()==0){
			setStage(46);
		}
	}

	/**
	 * super.clone copies every field shallowly, so handlers, listener sets, layout, tooltip and
	 * parent stay shared with the original; only children and bounds are replaced. Only Widget
	 * children are copied, so other Element children are left out of the copy. The copy keeps the
	 * original's parent until a caller sets it. Any exception is logged and null is returned.
	 */
	public Widget copyTree(){
		try{
			Widget copy=(Widget)super.clone();
			copy.children=new ArrayList<>();
			copy.bounds=bounds.offset(0.0,0.0);
			for (Element w:children){
				if (w instanceof Widget){
					Widget widget=(Widget)w;
					Widget child=widget.copyTree();
					child.setParent(copy);
					copy.children.add(child);
				}
			}
			return copy;
		}catch (Exception e){
			GameClient.logException(e);
		}
		return null;
	}

	@Override
	public void draw(boolean hud){
		if (isVisible()){
			for (Element e:children){
				e.draw(hud);
			}
		}
	}

	@Override
	public void update(){
		// Built on first update so it can take the widget's width at that point and the text
		// stored by setTooltipText.
		if (tooltip==null){
			tooltip=new TooltipPanel(this,tooltipText,Font2.DEFAULT,.75);
			tooltip.setCentered(true);
			tooltip.setHeight(10.0);
			tooltip.setWidth(getWidth());
		}
		for (Listener2 l:tickListeners){
			l.handle(this);
		}
		if (isVisible()){
			if (lastMousePos!=null){
				IntPair pair=RectRenderer.getMousePosition();
				deltaY=pair.second-lastMousePos.second;
				deltaX=pair.first-lastMousePos.first;
			}
			if (!(layout instanceof DeferredLayout)&&layout!=null){
				layout.layout();
			}
			if (this instanceof Pressable){
				// A Pressable stops dragging as soon as the left button is up, even if the release
				// happened outside it.
				if (!Mouse.isButtonDown(0)){
					((Pressable)this).setDragging(false);
				}
			}
			for (Element e:children){
				e.update();
			}
			if (tooltip!=null){
				// A null or empty text hides the tooltip regardless of hover.
				if (tooltip.getText()==null||tooltip.getText().isEmpty()){
					Client2.hideTooltip(tooltip);
				}else{
					if (isMouseOver()){
						// The tooltip shows after the cursor has hovered for 25 updates
						if (hoverTicks++>=25){
							tooltip.setVisible(true);
							IntPair pair=RectRenderer.getMousePosition();
							// Placed 8 right and 2 below the cursor; width is recomputed each time
							// as 0.7 of the rendered text width.
							tooltip.setX(pair.first+8);
							tooltip.setY((double)(pair.second+2));
							tooltip.setWidth(getRenderer().getStringWidth(tooltip.getText())*.7);
							Client2.showTooltip(tooltip);
						}
					}else{
						hoverTicks=0;
						Client2.hideTooltip(tooltip);
					}
				}
			}
			lastMousePos=RectRenderer.getMousePosition();
			if (layout instanceof DeferredLayout){
				if (layout!=null){
					layout.layout();
				}
			}
		}
	}

	@Override
	public double getX(){
		return bounds.getX();
	}

	@Override
	public void setX(double x){
		bounds.setX(x);
	}

	@Override
	public double getY(){
		return bounds.getY();
	}

	@Override
	public void setY(double y){
		bounds.setY(y);
	}

	@Override
	public Rect getBounds(){
		return bounds;
	}

	@Override
	public Container6 getParent(){
		return parent;
	}

	/**
	 * Starts the walk at the parent's parent and returns the first FloatingWindow found above it,
	 * or null at the root.
	 */
	public FloatingWindow getWindow(){
		if (getParent()!=null){
			Container6 top=getParent();
			while ((top=top.getParent())!=null){
				if (top!=null){
					if (top instanceof FloatingWindow){
						return (FloatingWindow)top;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void setParent(Container6 parent){
		this.parent=parent;
	}

	@Override
	public boolean onKeyTyped(char typedChar,int keyCode){
		if (!isVisible())return false;
		for (Element e:getChildren()){
			if (e.isVisible()){
				if (e.onKeyTyped(typedChar,keyCode)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clears focus on every Toggleable2 in w's subtree, but returns at once when w is the except
	 * element, so its own subtree keeps focus.
	 */
	private void deactivate(Element except,Element w){
		if (w.equals(except))return;
		if (w instanceof Toggleable2){
			Toggleable2 t=(Toggleable2)w;
			t.setFocused(false);
		}
		if (w instanceof Container6){
			Container6 cont=(Container6)w;
			for (Element e:cont.getChildren()){
				deactivate(except,e);
			}
		}
	}

	@Override
	public boolean onMouseClicked(int mouseX,int mouseY,int button){
		if (isVisible()){
			for (Element e:children){
				if (e.onMouseClicked(mouseX,mouseY,button)){
					for (Element ee:children){
						deactivate(e,ee);
					}
					return true;
				}
			}
			if (isMouseOver()){
				// Handlers added last are asked first
				ListIterator<Map.Entry<Rect,SlotHandler>> it=new ArrayList<>(handlers.entrySet()).listIterator(handlers.size());
				while(it.hasPrevious()){
					Map.Entry<Rect,SlotHandler> e=it.previous();
					Rect r=e.getKey();
					SlotHandler handler=e.getValue();
					// A null handler consumes the click with no action; a null rectangle matches
					// anywhere inside the widget.
					if (handler==null){
						return true;
					}
					if (r==null){
						handler.onClick(this,mouseX,mouseY,button);
						return true;
					}
					if (r.offset(getX(),getY()).containsPoint(RectRenderer.getMousePosition())){
						handler.onClick(this,mouseX,mouseY,button);
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public Set<ChangeListener> getListeners(){
		return listeners;
	}

    /**
     * Tests the bounds only; clipping is applied separately in isMouseOver.
     */
    public boolean containsPoint(int mouseX,int mouseY){
        return bounds.contains(mouseX,mouseY);
    }

	@Override
	public boolean isVisible(){
		return visible;
	}

	@Override
	public void setVisible(boolean visible){
		this.visible=visible;
	}

	/**
	 * Returns the map's live key view, so removing a rectangle from it also removes its handler.
	 */
	public Set<Rect> getHandlers(){
		return handlers.keySet();
	}

	public void addHandler(Rect r,SlotHandler handler){
		handlers.put(r,handler);
	}

	public FontRenderer getRenderer(){
		return App.instance.getFontRenderer();
	}

	@Override
	public double getWidth(){
		return bounds.getWidth();
	}

	@Override
	public void setWidth(double width){
		bounds.setWidth(width);
	}

	@Override
	public double getHeight(){
		return bounds.getHeight();
	}

	@Override
	public void setHeight(double height){
		bounds.setHeight(height);
	}

	public java.awt.Color getColor(){
		return color;
	}

	@Override
	public void setColor(java.awt.Color color){
		this.color=color;
	}

	public java.awt.Color getBorderColor(){
		return borderColor;
	}

	public void setBorderColor(java.awt.Color borderColor){
		this.borderColor=borderColor;
	}

	@Override
	public List<Element> getChildren(){
		return children;
	}

	/**
	 * Builds a new list on each call and filters direct children only.
	 */
	@Override
	public List<Element> getVisibleChildren(){
		List<Element> nuChilds=new ArrayList<>();
		for (Element child:children){
			if (child.isVisible()){
				nuChilds.add(child);
			}
		}
		return nuChilds;
	}

	/**
	 * entry must be non-null; children whose config entry is null just don't match. The first
	 * match in list order wins.
	 */
	public Element findChild(ConfigEntry entry){
		for (Element child:children){
			if (entry.equals(child.getConfigEntry())){
				return child;
			}
		}
		return null;
	}

	@Override
	public Element addChild(Element c){
		c.setParent(this);
		children.add(c);
		return c;
	}

	public boolean hasChild(Element c){
		return children.contains(c);
	}

	public Element[] addChildren(Element[] elements){
		for (Element c:elements){
			c.setParent(this);
			children.add(c);
		}
		return elements;
	}

	public Element insertChild(int idx,Element c){
		c.setParent(this);
		children.add(idx,c);
		return c;
	}

	@Override
	public void removeChild(Element c){
        children.remove(c);
	}

	public void clearChildren(){
		// Parent references of the removed children are left as they were.
		children.clear();
	}

	public Layout getLayout(){
		return layout;
	}

	@Override
	public void setLayout(Layout l){
		// Binds the layout to this widget first, so l must be non-null.
		l.setContainer(this);
		this.layout=l;
	}

    /**
     * Pushes the same rectangle down to all Widget descendants before storing it here; non-Widget
     * children are skipped, and children added later do not inherit it.
     */
    public void setClipBounds(Rect bounds){
	    for (Element child:children){
            if (child instanceof Widget){
                ((Widget)child).setClipBounds(bounds);
            }
        }
        this.clipBounds=bounds;
    }

    public Rect getClipBounds(){
        return clipBounds;
    }

	/**
	 * A non-interactive widget is never hovered. Otherwise the parent chain is climbed to the
	 * root, and if that root is a FloatingWindow other than the active one the result is false.
	 * With clip bounds set, the raw Mouse coordinates must fall strictly inside the clip rectangle
	 * (edges excluded), and the RectRenderer position must still fall inside the bounds.
	 */
	public boolean isMouseOver(){
		if (!interactive)return false;
		boolean flag=true;
		if (!(this instanceof FloatingWindow)){
			Client2 player=App.instance.getRegistry().getModule(Client2.class);
			Element e=this;
			Element p=null;
			while ((p=e.getParent())!=null){
				e=p;
			}
			// Only the active window's widgets count as hovered
			if (e instanceof FloatingWindow){
				FloatingWindow trg=(FloatingWindow)e;
				if (!trg.equals(player.getActiveWindow())){
					flag=false;
				}
			}
		}
		IntPair pair=RectRenderer.getMousePosition();
		if (clipBounds !=null){
			int mX=Mouse.getX();
			int mY=Mouse.getY();
			return mX>clipBounds.getX()&&mY>clipBounds.getY()&&mX<clipBounds.getX()+clipBounds.getWidth()&&mY<clipBounds.getY()+clipBounds.getHeight()&&flag&&containsPoint(pair.first,pair.second);
		}else{
			return flag&&containsPoint(pair.first,pair.second);
		}
	}

	public int getDeltaX(){
		return deltaX;
	}

	public int getDeltaY(){
		return deltaY;
	}

	@Override
	public Set<Listener2> getTickListeners(){
		return tickListeners;
	}

	public void addTickListener(Listener2 l){
		tickListeners.add(l);
	}

	public void addListener(ChangeListener l){
		listeners.add(l);
	}

	@Override
	public ConfigEntry getConfigEntry(){
		return entry;
	}

	public void setConfigEntry(ConfigEntry t){
		entry=t;
	}

	@Override
	public boolean isEnabled3(){
		return enabled;
	}

	public void setEnabled2(boolean enabled){
		this.enabled=enabled;
	}

	// A window's theme tints the widget; labels and text fields keep their own colour
	@Override
	public boolean isColorable(){
		return true;
	}

	public TextLabel2 getTooltip(){
		return tooltip;
	}

	public void setTooltipText(String tooltipText){
		if (tooltip!=null){
			tooltip.setText(tooltipText);
		}else{
			this.tooltipText=tooltipText;
		}
	}

	/**
	 * For a hoverable widget, a false answer from checkFlag for this fixed key forces true; in
	 * every other case the stored flag is returned.
	 */
	public boolean isHighlighted(){
		if (isHoverable()){
			if (!checkFlag(243894139932144L)){
				return true;
			}
		}
		return highlighted;
	}

	public void setHighlighted(boolean highlighted){
		this.highlighted=highlighted;
	}

	public boolean isHoverable(){
		return hoverable;
	}

	public void setHoverable(boolean v){
		hoverable=v;
	}

	/**
	 * Pre-order, depth-first over e's subtree. Focusable and ScaledPanel elements are visited but
	 * not entered. A ScrollPane is entered through its view's children and a FloatingWindow
	 * through its content's children; these checks come before the Container6 case so that such
	 * elements are not walked through their own child lists.
	 */
	public void forEachDescendant(Element e,Consumer<Element> c){
		c.accept(e);
		if (!(e instanceof Focusable)&&!(e instanceof ScaledPanel)){
			if (e instanceof ScrollPane){
				ScrollPane sp=(ScrollPane)e;
				for (Element e1:sp.getView().getChildren()){
					forEachDescendant(e1,c);
				}
			}else if (e instanceof FloatingWindow){
				FloatingWindow win=(FloatingWindow)e;
				for (Element e1:win.getContent().getChildren()){
					forEachDescendant(e1,c);
				}
			}else if (e instanceof Container6){
				Container6 cont=(Container6)e;
				for (Element e1:cont.getChildren()){
					forEachDescendant(e1,c);
				}
			}
		}
	}

	public java.awt.Color getHoverColor(){
		return hoverColor;
	}

	public void setHoverColor(java.awt.Color hoverColor){
		this.hoverColor=hoverColor;
	}

	public void setInteractive(boolean v){
		interactive=v;
	}

	/**
	 * Does nothing when no config entry is set.
	 */
	public void refreshKey(){
		if (getConfigEntry()!=null){
			getConfigEntry().refresh();
		}
	}

	/**
	 * True only when this widget and every ancestor up to the root are visible.
	 */
	public boolean isShowing(){
		if (!isVisible())return false;
		Element n=getParent();
		while(n!=null){
			if (!n.isVisible())return false;
			n=n.getParent();
		}
		return true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException{
		return copyTree();
	}

	public Element copy(){
		return copyTree();
	}

	public static void setStage(int stage){
		Widget.stage=stage;
	}

	public static int getStage(){
		return stage;
	}

	/**
	 * Returns 45 only while stage is still 0, otherwise 0.
	 */
	public static int probeStage(){
		int result=getStage();
		try{
			if (result==0){
				return 44+1;
			}
		}catch(LinkFailure failure){
			throw wrapException(failure);
		}
		return 0;
	}

	private static LinkFailure wrapException(LinkFailure failure){
		return failure;
	}

	// The top bits of packed select the slot, the next six pick the rotation, the low 42 bits hold the XOR keys
	private static int decodeString(long packed){
		int id=(int)(packed>>>46);
		if (decodedStrings[id]!=null){
			return id;
		}
		Object slot=resolvedCache[id];
		if (!(slot instanceof String)){
			return id;
		}
		int enc=(int)((packed>>>42)&63);
		int rot;
		switch(enc){
			case 0:
				rot=62;
				break;
			case 1:
				rot=36;
				break;
			case 2:
				rot=46;
				break;
			case 3:
				rot=50;
				break;
			case 4:
				rot=19;
				break;
			case 5:
				rot=52;
				break;
			case 6:
				rot=13;
				break;
			case 7:
				rot=63;
				break;
			case 8:
				rot=33;
				break;
			case 9:
				rot=31;
				break;
			case 10:
				rot=3;
				break;
			case 11:
				rot=8;
				break;
			case 12:
				rot=48;
				break;
			case 13:
				rot=23;
				break;
			case 14:
				rot=60;
				break;
			case 15:
				rot=35;
				break;
			case 16:
				rot=16;
				break;
			case 17:
				rot=39;
				break;
			case 18:
				rot=24;
				break;
			case 19:
				rot=44;
				break;
			case 20:
				rot=61;
				break;
			case 21:
				rot=7;
				break;
			case 22:
				rot=18;
				break;
			case 23:
				rot=53;
				break;
			case 24:
				rot=55;
				break;
			case 25:
				rot=26;
				break;
			case 26:
				rot=21;
				break;
			case 27:
				rot=25;
				break;
			case 28:
				rot=43;
				break;
			case 29:
				rot=57;
				break;
			case 30:
				rot=47;
				break;
			case 31:
				rot=58;
				break;
			case 32:
				rot=22;
				break;
			case 33:
				rot=0;
				break;
			case 34:
				rot=14;
				break;
			case 35:
				rot=4;
				break;
			case 36:
				rot=45;
				break;
			case 37:
				rot=1;
				break;
			case 38:
				rot=6;
				break;
			case 39:
				rot=32;
				break;
			case 40:
				rot=29;
				break;
			case 41:
				rot=20;
				break;
			case 42:
				rot=42;
				break;
			case 43:
				rot=27;
				break;
			case 44:
				rot=54;
				break;
			case 45:
				rot=2;
				break;
			case 46:
				rot=49;
				break;
			case 47:
				rot=30;
				break;
			case 48:
				rot=56;
				break;
			case 49:
				rot=15;
				break;
			case 50:
				rot=17;
				break;
			case 51:
				rot=38;
				break;
			case 52:
				rot=12;
				break;
			case 53:
				rot=40;
				break;
			case 54:
				rot=10;
				break;
			case 55:
				rot=37;
				break;
			case 56:
				rot=34;
				break;
			case 57:
				rot=51;
				break;
			case 58:
				rot=9;
				break;
			case 59:
				rot=41;
				break;
			case 60:
				rot=28;
				break;
			case 61:
				rot=59;
				break;
			case 62:
				rot=5;
				break;
			default:
				rot=11;
		}
		// Six 7-bit segments cover the low 42 bits, k=0 taking the highest. Each key is its
		// segment minus rot modulo 128, e.g. segment 10 with rot 13 gives -3, wrapped to 125.
		int[] keys=new int[6];
		for (int k=0;k<keys.length;k++){
			long mask=(long)127;
			int seg=(int)((packed>>>7*(5-k))&mask);
			int key=seg-rot;
			if (key<0)key+=128;
			keys[k]=key;
		}
		char[] chars=((String)slot).toCharArray();
		for (int i=0;i<chars.length;i++){
			// Keys repeat cyclically over the characters.
			int key=keys[i%keys.length];
			// A zero key stops decoding there, leaving the remaining characters as they were.
			if (key==0)break;
			chars[i]^=key;
		}
		decodedStrings[id]=new String(chars);
		return id;
	}

	private static void initStringCache(){
		// Slot 1 is preset as already resolved, with its text filled in; the other slots hold
		// String entries, so they are decoded and resolved on first use.
		resolvedCache[0]="";
		resolvedCache[1]=java.lang.Boolean.TYPE;
		decodedStrings[1]="java/lang/Boolean";
		resolvedCache[2]="";
		resolvedCache[3]="";
	}

	/**
	 * The first successful resolution replaces the cached String with the Class, so later calls
	 * return it directly; a lookup failure becomes a RuntimeException carrying the original
	 * exception's text.
	 */
	private static Class resolveClass(long packed){
		int slot=decodeString(packed);
		Object cached=resolvedCache[slot];
		try{
			if (cached instanceof String){
				Class resolved=Class.forName(decodedStrings[slot]);
				resolvedCache[slot]=resolved;
				return resolved;
			}
		}catch(Exception g){
			throw new RuntimeException(g.toString());
		}
		return (Class)cached;
	}

	/**
	 * Requires an exact name and exact type match among the fields declared on owner itself, of
	 * any access level.
	 */
	private static Field findDeclaredField(Class owner,String name,Class type){
		Field[] fields=owner.getDeclaredFields();
		for (Field f:fields){
			if (f.getName().equals(name)){
				if (f.getType()==type){
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Searches owner, then its superinterfaces recursively, depth-first.
	 */
	private static Field findField(Class owner,String name,Class type){
		Field f=findDeclaredField(owner,name,type);
		if (f!=null)return f;
		Class[] interfaces=owner.getInterfaces();
		if (interfaces!=null){
			for (int i=0;i<interfaces.length;i++){
				f=findField(interfaces[i],name,type);
				if (f!=null)return f;
			}
		}
		return null;
	}

	// The decoded entry is "owner\bname\btype", owner and type as base-36 packed keys
	private static Field resolveField(long packed){
		// Walks up from owner: at each class it checks declared fields, then its interfaces. The
		// walk ends with a RuntimeException once java.lang.Object has been searched without a
		// match. When getSuperclass returns null, as for an interface, the walk continues from a
		// fixed fallback class. A found Field replaces the cached String.
		int slot=decodeString(packed);
		Object cached=resolvedCache[slot];
		if (cached instanceof String){
			String entry=decodedStrings[slot];
			int i=entry.indexOf(8);
			Class owner=resolveClass(Long.parseLong(entry.substring(0,i),36));
			int j=entry.indexOf(8,i+1);
			String name=entry.substring(i+1,j);
			Class type=resolveClass(Long.parseLong(entry.substring(j+1),36));
			Class current=owner;
			for(;;){
				Field f=findDeclaredField(current,name,type);
				if (f!=null){
					resolvedCache[slot]=f;
					return f;
				}
				Class[] interfaces=current.getInterfaces();
				if (interfaces!=null){
					for (int i2=0;i2<interfaces.length;i2++){
						f=findField(interfaces[i2],name,type);
						if (f!=null){
							resolvedCache[slot]=f;
							return f;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")){
					StringBuffer sb=new StringBuffer();
					sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
					throw new RuntimeException(sb.toString());
				}
				current=current.getSuperclass();
				if (current==null){
					current=resolveClass(160775135309208L);
				}
			}
		}
		return (Field)cached;
	}

	/**
	 * Matches name, exact return type and each parameter type in order, among declared methods of
	 * any access level.
	 */
	private static Method findDeclaredMethod(Class owner,String name,Class declaredType,int paramCount,Class[] paramTypes){
		Method[] methods=owner.getDeclaredMethods();
		Class returnType=declaredType;
		boolean match;
		for (Method m:methods){
			if (m.getName().equals(name)){
				if (m.getReturnType()==returnType){
					Class[] mt=m.getParameterTypes();
					if (mt.length==paramCount){
						match=true;
						for (int i=0;i<paramCount;i++){
							if (mt[i]!=paramTypes[i]){
								match=false;
								break;
							}
						}
						if (match){
							return m;
						}
					}
				}
			}
		}
		return null;
	}

	private static Method findMethod(Class owner,String name,Class declaredType,int paramCount,Class[] paramTypes){
		Method m=findDeclaredMethod(owner,name,declaredType,paramCount,paramTypes);
		if (m!=null)return m;
		Class[] interfaces=owner.getInterfaces();
		if (interfaces!=null){
			for (int i=0;i<interfaces.length;i++){
				m=findMethod(interfaces[i],name,declaredType,paramCount,paramTypes);
				if (m!=null)return m;
			}
		}
		return null;
	}

	// The decoded entry is "owner\bname\bparam\b...\breturn\b", each type as a base-36 packed key
	private static Method resolveMethod(long packed){
		// Parameters are counted from the separators after the name. For "O\bN\bP\bR\b", three
		// separators follow the name position, the loop ends with count 2, and the decrement
		// leaves 1 parameter. The last type parsed becomes declaredType, the return type. The
		// entry must end with a separator, or the final substring call fails.
		int slot=decodeString(packed);
		Object cached=resolvedCache[slot];
		if (cached instanceof String){
			String entry=decodedStrings[slot];
			int i=entry.indexOf(8);
			Class owner=resolveClass(Long.parseLong(entry.substring(0,i),36));
			int j=entry.indexOf(8,i+1);
			String name=entry.substring(i+1,j);
			int count=-1;
			int pos=j;
			do{
				count++;
				pos++;
			}while((pos=entry.indexOf(8,pos))>-1);
			count--;
			Class[] paramTypes=new Class[count];
			int n=j+1;
			Class declaredType=null;
			for (int k=0;k<count+1;k++){
				int next=entry.indexOf(8,n);
				String typeName=entry.substring(n,next);
				declaredType=resolveClass(Long.parseLong(typeName,36));
				if (k<count)paramTypes[k]=declaredType;
				n=next+1;
			}
			int paramCount=count;
			Class current=owner;
			Method m;
			// First pass: declared methods up the superclass chain. The second pass below searches
			// the interfaces of each class in that chain, so a class's own method always takes
			// priority over an interface declaration.
			for(;;){
				m=findDeclaredMethod(current,name,declaredType,paramCount,paramTypes);
				if (m!=null)break;
				if (current.getName().equals("java.lang.Object")){
					break;
				}
				current=current.getSuperclass();
				if (current==null){
					current=resolveClass(160775135309208L);
					continue;
				}
			}
			if (m==null){
				current=owner;
				for(;;){
					Class[] interfaces=current.getInterfaces();
					if (interfaces!=null){
						for (int idx=0;idx<interfaces.length;idx++){
							m=findMethod(interfaces[idx],name,declaredType,paramCount,paramTypes);
							if (m!=null){
								break;
							}
						}
					}
					if (m!=null){
						break;
					}
					if (current.getName().equals("java.lang.Object")){
						break;
					}
					current=current.getSuperclass();
					if (current==null){
						current=resolveClass(160775135309208L);
					}
				}
			}
			if (m!=null){
				resolvedCache[slot]=m;
				return m;
			}
			StringBuffer sb=new StringBuffer();
			// The message lists owner, return type, name and parameter types, mirroring the
			// signature that was searched.
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(declaredType.getName()).append(' ').append(name).append('(');
			for (int e=0;e<paramCount;e++){
				sb.append(paramTypes[e].getName());
				if (e+1<paramCount){
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method)cached;
	}

	// The first character of opcode picks the kind of handle: field getter/setter, static or not, or a virtual, static or special method
	private static MethodHandle linkMethodHandle(MethodHandles.Lookup caller,MutableCallSite callSite,
			String opcode,MethodType callType,long packed){
		// Codes 203, 201, 216 and 237 give an instance getter, instance setter, static getter and
		// static setter; 243 gives findVirtual, 219 findStatic, and any other code findSpecial
		// against the caller's own class.
		char opcodeType=opcode.charAt(0);
		Method viaMethod=null;
		Field viaField=null;
		MethodHandle target=null;
		try{
		if ((opcodeType==203)||(opcodeType==201)||(opcodeType==216)||(opcodeType==237)){
			viaField=resolveField(packed);
			Class fdc=viaField.getDeclaringClass();
			String fname=viaField.getName();
			Class fct=viaField.getType();
			if (opcodeType==203){
				target=caller.findGetter(fdc,fname,fct);
			}else if (opcodeType==201){
				target=caller.findSetter(fdc,fname,fct);
			}else if (opcodeType==216){
				target=caller.findStaticGetter(fdc,fname,fct);
			}else{
				target=caller.findStaticSetter(fdc,fname,fct);
			}
			// Every linked call passes the packed key as its final argument, so that long is
			// dropped and the member handle never sees it.
			return MethodHandles.dropArguments(target,callType.parameterCount()-1,long.class);
		}
		viaMethod=resolveMethod(packed);
		Class rdc=viaMethod.getDeclaringClass();
		String rname=viaMethod.getName();
		MethodType rt=null;
		Class rType=viaMethod.getReturnType();
		Class[] paramTypes=viaMethod.getParameterTypes();
		rt=MethodType.methodType(rType,paramTypes);
		if (opcodeType==243){
			target=caller.findVirtual(rdc,rname,rt);
		}else if (opcodeType==219){
			target=caller.findStatic(rdc,rname,rt);
		}else{
			target=caller.findSpecial(rdc,rname,rt,caller.lookupClass());
		}
		MethodHandle droppedTarget=MethodHandles.dropArguments(target,callType.parameterCount()-1,long.class);
		return droppedTarget;
		}catch(Exception e){
			// The message names the exception class, the member resolved so far if any, and the
			// exception text.
			StringBuilder sb=new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ");
			if (viaField!=null){
				sb.append(viaField.toString());
			}else if (viaMethod!=null){
				sb.append(viaMethod.toString());
			}else{
				sb.append(" null ");
			}
			sb.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

    /**
     * Runs only on a call site's first invocation: the trailing argument must be a Long holding
     * the packed key. The site is retargeted so later calls go straight to the member, and this
     * first call is completed by spreading all arguments, key included, into the new target.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller,MutableCallSite callSite,String opcode,MethodType callType,Object[] args){
		try{
		int timeIdx=args.length-1;
		long inline=(Long)args[timeIdx];
		MethodHandle target=linkMethodHandle(caller,callSite,opcode,callType,inline);
		callSite.setTarget(MethodHandles.explicitCastArguments(target,callType));
		return target.asSpreader(Object[].class,args.length).invoke(args);
		}catch(Throwable t){
			// Rethrows the original throwable unchanged, checked or not.
			throw rethrow(t);
		}
	}

	/**
	 * The initial target binds caller, site, opcode and type into bootstrapInvoke and gathers the
	 * call's own arguments into an Object[]; explicitCastArguments then fits it to the call site
	 * type so the site accepts it.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup caller,
				String opcode,MethodType callType){
		MutableCallSite callSite=new MutableCallSite(callType);
		try{
		MethodHandle startTime=MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class,callType.parameterCount()),0,caller,callSite,opcode,callType);
		startTime=MethodHandles.explicitCastArguments(startTime,callType);
		callSite.setTarget(startTime);
		return callSite;
		}catch(Exception e){
			StringBuilder sb=new StringBuilder();
			sb.append("").append(" : ").append(opcode).append(" : ")
			.append(callType.toString());
			throw new RuntimeException(sb.toString(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
		throw (T)t;
	}

	// Links the call site once and then calls through it with the packed key
	private static boolean checkFlag(long key){
		// A link failure is stored in slot 0, so every later call rethrows the same LinkageError
		// rather than retrying.
		CallSiteLinkage linkage=CallSiteLinkage.cells.get(0);
		if (linkage==null){
			try{
			Object site=CallSiteLinkage.site(bootstrapHandle(),MethodHandles.lookup(),"",flagType());
			linkage=CallSiteLinkage.keep(0,site,null);
			}catch(LinkageError e){
				linkage=CallSiteLinkage.keep(0,null,e);
			}
		}
		CallSite bound=(CallSite)linkage.get();
		MethodHandle target=bound.getTarget();
		try{
		// invokeExact needs the target to be exactly (long)boolean, which site() checked against
		// flagType.
		return (boolean)target.invokeExact(key);
		}catch(Throwable t){
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Holds lazily linked values in three slots: 0 for checkFlag's call site, 1 for the bootstrap
	 * handle, 2 for the bootstrapInvoke handle. Each slot holds either a value or the LinkageError
	 * raised while producing it.
	 */
	private static final class CallSiteLinkage{
		static final AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;
		CallSiteLinkage(Object value,LinkageError error){
			this.value=value;
			this.error=error;
		}
		static CallSiteLinkage keep(int slot,Object value,LinkageError error){
			// compareAndSet lets the first writer win a race; every caller then reads back and
			// uses that same winner.
			cells.compareAndSet(slot,null,new CallSiteLinkage(value,error));
			return cells.get(slot);
		}
		Object get(){
			if (error!=null)throw error;
			return value;
		}
		/**
		 * args are the lookup, name and expected type, so args[2] is the type the returned site's
		 * target must have. Errors pass through unchanged; any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap,Object ...args){
			try{
				Object site=bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite))throw new ClassCastException();
				if (!((CallSite)site).getTarget().type().equals(args[2])){
					throw new WrongMethodTypeException();
				}
				return site;
			}catch(Error e){
				throw e;
			}catch(Throwable t){
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * Requires a bootstrap taking at least two parameters with a Lookup first. The result is
		 * passed through an identity handle for the class in args[2], which casts it to that type.
		 */
		static Object constant(MethodHandle bootstrap,Object ...args){
			try{
				if (bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){
					throw new BootstrapMethodError();
				}
				Object resolver=bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>)args[2]).invoke(resolver);
			}catch(Error e){
				throw e;
			}catch(Throwable t){
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * Prefers a LinkageError cause as is; otherwise maps the exception to the matching
		 * LinkageError subclass, with later checks overriding the generic
		 * IncompatibleClassChangeError, and keeps the root cause attached.
		 */
		static LinkageError failure(ReflectiveOperationException e){
			if (e.getCause() instanceof LinkageError){
				return (LinkageError)e.getCause();
			}
			LinkageError err=new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException){
				err=new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException){
				err=new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException){
				err=new NoSuchFieldError(e.getMessage());
			}
			err.initCause(e.getCause()==null?e:e.getCause());
			return err;
		}
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T{
			throw (T)t;
		}
	}

	/**
	 * Looks up Strings.bootstrap once; success or failure is cached in slot 1.
	 */
	private static MethodHandle bootstrapHandle(){
		CallSiteLinkage linkage=CallSiteLinkage.cells.get(1);
		if (linkage==null){
			try{
				MethodHandle handle=MethodHandles.lookup().findStatic(
						Strings.class,"bootstrap",bootstrapType());
				linkage=CallSiteLinkage.keep(1,handle,null);
			}catch(ReflectiveOperationException e){
				linkage=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(e));
			}catch(LinkageError e){
				linkage=CallSiteLinkage.keep(1,null,e);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType bootstrapType(){
		// The standard invokedynamic bootstrap shape: lookup, name and type in, CallSite out.
		Class<?>[] params=new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
		return MethodType.methodType(CallSite.class,params);
	}

	private static MethodType flagType(){
		// (long)boolean, the shape checkFlag invokes exactly.
		Class<?>[] params=new Class<?>[]{long.class};
		return MethodType.methodType(boolean.class,params);
	}

	private static MethodHandle bootstrapInvokeHandle(){
		// Looks up the static bootstrapInvoke target once, caching success or failure in slot 2.
		CallSiteLinkage linkage=CallSiteLinkage.cells.get(2);
		if (linkage==null){
			try{
				MethodHandle handle=MethodHandles.lookup().findStatic(
						Widget.class, "", bootstrapInvokeType());
				linkage=CallSiteLinkage.keep(2,handle,null);
			}catch(ReflectiveOperationException e){
				linkage=CallSiteLinkage.keep(2,null,CallSiteLinkage.failure(e));
			}catch(LinkageError e){
				linkage=CallSiteLinkage.keep(2,null,e);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType bootstrapInvokeType(){
		// Must match bootstrapInvoke's parameter list, which bootstrap binds before collecting the
		// call's arguments into the trailing Object[].
		Class<?>[] params=new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};
		return MethodType.methodType(Object.class,params);
	}

}
