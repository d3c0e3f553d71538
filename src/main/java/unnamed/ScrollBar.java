/*
 * Draws a vertical track and a 10-pixel thumb whose offset grows with the current page relative to
 * pageCount.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar{
	int x, y, length;
	int thumbSize=10;
	int pageCount=1;

	public ScrollBar(){
	}
	public ScrollBar(int x,int y,int length,int pageCount){
		this.x=x;
		this.y=y;
		this.length=length;
		// A floor of 1 keeps the division in draw from being by zero.
		if(pageCount<=0){
			pageCount=1;
		}
		this.pageCount=pageCount;
	}
	public final void draw(Graphics g,int currentPage){
		g.setColor(0x84D8C);
		g.drawLine(x, y, x, y+length);
		// Page 3 of 6 gives 50, which Game.percent then applies to the thumb's travel.
		int thumb = currentPage*100 / pageCount;
		thumb = Game.percent(length - thumbSize, thumb);
		g.setColor(0x29AAFF);
		g.drawLine(x, y + thumb, x, y + thumb + thumbSize);
	}
}
