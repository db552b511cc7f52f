/*
 * Composite UI node that keeps child components in insertion order and has one focused child,
 * which receives forwarded key-release and pointer-press events. Focus moves through
 * setFocused(Component), which unsets the old child and records the new child's index.
 * setFocused(boolean) passes the container's own focus down to a pending child or to the first
 * touchable one. addChild and setX keep the children in line with the parent's touch state and
 * position, and paint draws the children in list order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Container extends Component {
	
	public Vector children = new Vector();
	/** 叠加层表 */
	public Vector overlays = new Vector();
	/** 聚焦的对象 */
	protected Component focusedChild;
	/** 对焦的索引 */
	public int focusIndex = 0;
	/** 等待获取焦点的对象 */
	protected Component pendingFocus;
	
	/** 设置焦点 */
	public final void setFocused(Component view){
		// Re-selecting the same child only refreshes focusIndex, so that child gets no repeated
		// focus events.
		if(this.focusedChild == view){
			this.focusIndex = indexOfFocused();
			return;
		}
		if(this.focusedChild != null) {
			this.focusedChild.setFocused(false);
		}
		// 设置焦点
		this.focusedChild = view;
		if(this.focusedChild != null) this.focusedChild.setFocused(true);
		// 更改焦点的索引
		this.focusIndex = indexOfFocused();
	}
	
	/** 获取当前焦点的索引 */
	public final int indexOfFocused(){
		// Scans by identity; returns -1 when nothing is focused or when the focused component is
		// not among the children.
		if (this.focusedChild == null) {
			return -1;
		}
		int size = this.children.size();
		Enumeration enumeration = this.children.elements();
		int result = 0;
		while (enumeration.hasMoreElements()) {
			Component e = (Component) enumeration.nextElement();
			if(this.focusedChild == e) return result;
			result++;
		}
		if (result == size) {
			result = -1;
		}
		return result;
	}
	
	/** 空方法，由子类覆盖 */
	public void blur(){}
	
	/** 添加一个子对象 */
	public final void addChild(Component view){
		insertChild(this.children.size(), view);
		// A touchable child makes the container touchable. A pressed child is queued as
		// pendingFocus and receives focus when the container itself next gains it.
		if(view.isTouchable() && !isTouchable()){
			setTouchable(true);
		}
		if(view.isPressed()) {
			super.setPressed(true);
			this.pendingFocus = view;
		}
	}
	
	/** 获取焦点对象 */
	public final Component getFocused(){
		return focusedChild;
	}
	
	/** 插入一个子对象 */
	public final void insertChild(int location, Component view){
		view.setParent(this);
		this.children.insertElementAt(view, location);
	}
	
	/** 将焦点移到指针所在的子对象上 */
	public final boolean focusMatching(){
		Enumeration enumeration = this.children.elements();
		while (enumeration.hasMoreElements()) {
			Component localView = (Component) enumeration.nextElement();
			// Only the first child under the pointer counts; a container child decides by
			// recursion, and its result is returned even when it found nothing.
			if (MainCanvas.isPointerInRect(localView.x, localView.y, localView.width, localView.height)) {
				if (!(localView instanceof Container)) {
					// Returns false when the pointer is already over the focused child, so callers
					// can detect a real focus change.
					if (localView == this.focusedChild) return false;
					setFocused(localView);
					return true;
				}
				return ((Container) localView).focusMatching();
			}
		}
		return false;
	}
	
	public void paint(Graphics g){
		Enumeration enumeration = this.children.elements();
		while (enumeration.hasMoreElements()) {
			Component view = (Component) enumeration.nextElement();
			view.paint(g);
		}
	}
	
	public final boolean paintOverlays(Graphics g){
		// Returns true only when at least one overlay was painted.
		if ((this.overlays != null) && (this.overlays.size() != 0)) {
			Enumeration enumeration = this.overlays.elements();
			while (enumeration.hasMoreElements()) {
				Component component = (Component) enumeration.nextElement();
				component.paint(g);
			}
			return true;
		}
		return false;
	}
	
	/** 绘出Content 空方法需要子类来完成 */
	public boolean paintContent(Graphics g){ return false; }

	/** 当X坐标改变时，所有下面的子类的坐标也要改变 */
	public final void setX(int x){
		int oldX = getX();
		// 改变该widget的x坐标
		super.setX(x);
		// 改变其每个子widget的坐标
		for(int index = 0; index < this.children.size(); index++){
			Component component = (Component) this.children.elementAt(index);
			// Children move by the same delta as the parent: old x 10 and new x 30 move a child at
			// 15 to 35.
			component.setX(x + component.getX() - oldX);
		}
	}
	
	/* @see unnamed.Component#onKeyPressed(int) */
	public boolean onKeyPressed(int keyCode) {
		return super.onKeyPressed(keyCode);
	}
	
	/* @see unnamed.Component#onKeyReleased(int) */
	public boolean onKeyReleased(int keyCode) {
		if(this.focusedChild != null && this.focusedChild.onKeyReleased(keyCode)) return true;
		else return false;
	}

	/* @see unnamed.Component#setFocused(boolean) */
	public void setFocused(boolean focused) {
		super.setFocused(focused);
		// 有等待获取焦点的对象时
		if(focused && this.pendingFocus != null) {
			// 设置焦点为pendingFocus
			setFocused(pendingFocus);
			// Cleared after use, so the pending child is preferred only once.
			pendingFocus = null;
		} else {
			// 遍历子控件
			int size = children.size();
			// With no children the loop does nothing, so losing focus leaves focusedChild
			// unchanged; with children, losing focus clears it.
			for(int i=0; i<size; i++){
				Component view = (Component) this.children.elementAt(i);
				// 当此容器获取焦点时，遍历其所有子对象，设置第一个可触摸对象为焦点
				if(focused) {
					if(view.isTouchable()) {
						setFocused(view);
						break;
					}
				} else { // 失去焦点时
					// 将当前对象的焦点移除
					setFocused((Component)null);
				}
			}
		}
	}
	
	/* @see unnamed.Component#onPointerPressed(int, int) */
	public boolean onPointerPressed(int x, int y) {
		// Pointer presses go only to the focused child; with no child focused, the event is
		// unhandled.
		if (this.focusedChild != null && this.focusedChild.onPointerPressed(x, y)) return true;
		else return false;
	}
}
