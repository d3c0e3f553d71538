/*
 * Keeps a stack of text dialogs: only the top one takes keys and is drawn. Each dialog wraps its
 * text into coloured lines, can grow onto the screen over a few frames, scrolls by whole lines,
 * and shows ok and back labels at the bottom. dispatchKey passes keys to onKey, then pops the top
 * dialog or runs its pending action through Game.runAction.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Dialog{//对话框类
	/**
	 * Only the last element is drawn or gets keys; push adds on top, and dispatchKey removes that
	 * same element.
	 */
	static Vector stack=new Vector();//对话框栈
	boolean showFrame=true;
	int scrollTop;
	int posX;
	int posY;
	int width;
	int height;
	int targetWidth;
	int targetHeight;
	byte kind;
	String[] lines;
	int[][] lineColors;
	String title;
	boolean animating;
	int animSteps=4;
	ScrollBar scrollBar;
	/**
	 * When non-null, key 6 runs this action and leaves the dialog open, and only key 7 closes it;
	 * an empty string runs nothing.
	 */
	String pendingAction;
	String okLabel="确定";
	String backLabel="返回";
	public Dialog(String title,String text,int width){
		// Height comes from width, and both are used to centre the box on screen.
		int height=Game.percent(width,120);
		init(title,text,(GameCanvas.screenWidth-width)/2,(GameCanvas.screenHeight-height)/2,width,height,0);
	}
	public Dialog(String title,String text,int posX,int posY,int width,int height,int mode){
		init(title,text,posX,posY,width,height,mode);
	}
	private void init(String title,String text,int posX,int posY,int width,int height,int mode){
		this.title=title;
		targetWidth=width;
		targetHeight=height;
		// Mode 1 makes drawDialog grow the box from a fraction of its size; any other mode opens
		// at full size.
		if(mode==1){
			animating=true;
		}
		// The wrap width leaves one character width of margin on each side.
		TextBlock tb=new TextBlock(text,width-GameCanvas.charWidth*2);
		lines=tb.lines;
		lineColors=tb.colors;
		this.posX=posX;
		this.posY=posY;
		this.width=width;
		this.height=height;
		if(this.posX==-1){//居中
			this.posX=(GameCanvas.screenWidth-this.width)/2;
		}
		if(this.posY==-1){//居中
			this.posY=(GameCanvas.screenHeight-this.height)/2;
		}
	}
	public static void push(Dialog dialog){//壓入
		stack.addElement(dialog);
	}
	public static void dispatchKey(int keyCode) {
		if (stack.size() > 0) {
			Dialog dialog = ((Dialog) stack.elementAt(stack.size() - 1));
			boolean shouldPop = false;
			// Scroll keys still reach onKey here, but its result is ignored; the action only runs
			// while Game.dialogQueue is empty.
			if (dialog.pendingAction != null) {
				dialog.onKey(keyCode);
				switch (keyCode) {
					case 6:
						if (dialog.pendingAction.length() > 0 && Game.dialogQueue.size() == 0) {
							Game.runAction(dialog.pendingAction);
						}
						break;
					case 7:
						shouldPop = true;
						break;
				}
			} else if (!dialog.onKey(keyCode)) {
				shouldPop = true;
			}
			if (shouldPop) {
				stack.removeElementAt(stack.size() - 1);
			}
		}
	}
	public static void drawTop(Graphics g){
		if (stack.size() > 0) {
			Dialog dialog = ((Dialog) stack.elementAt(stack.size() - 1));
			dialog.drawDialog(g);
		}
	}
	public final void drawDialog(Graphics g){//絵
		int startY;
		int visibleRows;
		int lineHeight;
		int k;
		int i;
		// With animSteps 4, successive draws give a quarter of the target size, then a third, then
		// full size, because the count reaches 1 on the third draw; each frame re-centres the box,
		// so a passed position is not used while growing.
		if(animating){
			width=targetWidth/animSteps;
			height=targetHeight/animSteps;
			animSteps--;
			if(animSteps<=1){
				animSteps=1;
				width=targetWidth;
				height=targetHeight;
				animating=false;
			}
			posX=(GameCanvas.screenWidth-width)/2;
			posY=(GameCanvas.screenHeight-height)/2;
		}
		int textX;
		if(title!=null){//头
			textX=posX+GameCanvas.charWidth/2;
			startY=posY+GameCanvas.lineHeight;//下移一行
		}else{//沒头
			textX=posX+GameCanvas.charWidth/2;
			startY=posY;
		}
		if(this.showFrame){
			Game.drawBox(g,posX,posY,width,height);
		}
		g.setClip(posX+3, posY, width-6, height);
		if(title!=null){//绘制title
			g.setColor(0x29AAFF);
			Game.drawText(g, title, posX+(width-Game.textWidth(title))/2, posY+2, 0);
		}
		visibleRows=0;
		lineHeight=GameCanvas.lineHeight;
		// Counts the rows that fit below three reserved line heights, e.g. height 120 and
		// lineHeight 12 leave 84 pixels, so it stops at 7 rows.
		for(;visibleRows*lineHeight<height-lineHeight*3;visibleRows++);//可绘制区域除以行高得到绘制行数
		if(this.scrollTop>=this.lines.length-visibleRows){//没得更多了
			this.scrollTop=this.lines.length-visibleRows;
		}
		// Runs after the upper clamp, because text shorter than the window makes that clamp
		// negative, and this sets it back to 0.
		if(this.scrollTop<=0){//顶
			this.scrollTop=0;
		}
		k=scrollTop;
		while(k<visibleRows+scrollTop){
			if(k<lines.length){//阔以放
				if (k < this.lines.length) {
					g.setColor(0);
					i = 0;
					for (int t = 0; t < this.lines[k].length(); t++) {
						char ch=  this.lines[k].charAt(t);
						// Colours are indexed per character, so lineColors must match the shape of
						// lines; otherwise each line is drawn in black.
						if (lineColors != null) {
							g.setColor(lineColors[k][t]);
						}

						// Row k is drawn at startY + (k - scrollTop) * lineHeight, so the first
						// visible row sits at startY.
						Game.drawChar(g, ch, textX + i, startY + k * lineHeight - scrollTop * lineHeight,0);
						i+=Game.charWidth(ch);
					}
				}
			}
			k++;
		}
		Game.flushText(g);
		g.setColor(0x29AAFF);
		// Small screens put back on the left and ok on the right; other screens swap them; a null
		// label is not drawn.
		if (GameCanvas.smallScreen) {
			if(backLabel!=null) {
				Game.drawText(g,backLabel,posX + 2,this.posY + this.height - GameCanvas.cellSize - 3, 0);
			}
			if(okLabel!=null) {
				Game.drawText(g,okLabel,posX + this.width - Game.textWidth(okLabel) - 2,this.posY + this.height - GameCanvas.cellSize - 3,0);
			}
		} else {
			if(okLabel!=null) {
				Game.drawText(g,okLabel,posX + 2,this.posY + this.height - GameCanvas.cellSize - 3, 0);
			}
			if(backLabel!=null) {
				Game.drawText(g,backLabel,posX + this.width - Game.textWidth(backLabel) - 2,this.posY + this.height - GameCanvas.cellSize - 3, 0);
			}
		}
		// The bar is created only after growth ends, so it uses the final position, and it is kept
		// for later frames; its range is the number of hidden lines.
		if(!animating) {
			if (lines.length > visibleRows) {
				if (scrollBar == null) {//滚动条
					scrollBar = new ScrollBar(posX + this.width - 5, posY + 16, visibleRows * lineHeight, this.lines.length - visibleRows);
				}
				if (scrollBar != null) {
					scrollBar.draw(g, scrollTop);
				}
			}
		}
	}
	/**
	 * Keys 1 and KEY_NUM2 scroll up, and 2 and KEY_NUM8 scroll down; scrollTop is only clamped at
	 * the next draw. Only key 7 returns false.
	 */
	public final boolean onKey(int keyCode){
		switch(keyCode) {
			case Canvas.KEY_NUM2:
			case 1:scrollTop--;break;
			case 2:
			case Canvas.KEY_NUM8:scrollTop++;break;
			case 7:
				return false;
		}
		return true;
	}
}
