/*
 * Describes one on-screen widget attached to a sprite frame and draws it for an actor. type
 * selects what is drawn and data holds its comma-separated settings. draw first evaluates label as
 * a hiding condition, then places the widget by bounds (left, top, width, height) relative to the
 * given origin. Expressions in data are evaluated by Game.evalValue with a "000" prefix. Sprites,
 * menus, text blocks and split settings are built on first draw and kept, so later changes to data
 * are not seen by those types.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetSlot {

	TextBlock textBlock;

	String label = "";

	String data = "";

	boolean showFrame = true;

	int type;

	Rect bounds;

	int[] palette = { -1, -1, -1, -1 };

	/**
	 * Color for type 2 values, replaced once from the number after the comma in data.
	 */
	int textColor = 2;

	AnimatedSprite sprite;

	int frameIndex = 0;

	int flipMode = 0;

	MenuPanel menu;

	/**
	 * Pixels the type 11 text has moved left so far.
	 */
	int scrollOffset;

	String[] parts;

	String[] subParts;

	int[] subValues;

	/**
	 * Set by the first takeFirstPass call; types 2 and 13 use it to parse data only once.
	 */
	boolean parsed;

	String[] sizeParts;

	public WidgetSlot() {
		this.bounds = new Rect();
	}

	private int resolveValue(Actor actor) {
		return computeValueFor(this.data, actor);
	}

	/**
	 * Returns 0 when either the expression or the actor is null.
	 */
	private static int computeValueFor(String data, Actor actor) {
		if (data == null || actor == null)
			return 0;

		StringBuffer buf = new StringBuffer();
		buf.append("000");
		buf.append(data);
		return Game.evalValue(buf.toString(), 1, actor);
	}

	public final void draw(Graphics g, int x, int y, Actor actor) {
		boolean visible = true;

		// A label that Game.conditionIndex recognizes is a condition. When it holds, the widget is
		// hidden and only the clip is reset.
		if (Game.conditionIndex(this.label) != -1) {
			StringBuffer buf = new StringBuffer();
			buf.append("000");
			buf.append(this.label);
			if (Game.testCondition(buf.toString(), actor))
				visible = false;
		}
		if (!visible) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		}

		short relX = this.bounds.left;
		short relY = this.bounds.top;
		short w = this.bounds.right;
		short h = this.bounds.bottom;

		int absX = x + relX;
		int absY = y + relY;
		g.setColor(0xFFFFFF);

		switch (this.type) {
		case 1: // 填充矩形 (颜色)
			applyColor(g);
			g.fillRect(x + relX, y + relY, w, h);
			break;

		case 2: // 数值文本
			// When characters 1 to 6 read saveN4, the value is shown as high byte and low byte:
			// 0x0305 is drawn as "3:5".
			if (this.data.length() >= 8
					&& this.data.substring(1, 7).equals("saveN4")) {
				// 显示为 "高8位:低8位"
				int v = resolveValue(actor);
				int level = (v & 0xFF00) >> 8;
				int progress = v & 0xFF;
				Game.drawText(g, new StringBuffer().append(level).append(":")
						.append(progress).toString(), absX, absY, 0);
			} else {
				// Only on the first draw: a number after the comma in data becomes the text color,
				// unless it parses to 9898998.
				if (takeFirstPass()) {
					int idx = this.data.indexOf(",");
					if (idx != -1) {
						String colorStr = this.data.substring(idx + 1,
								this.data.length());
						int c = Game.parseInt(colorStr);
						if (c != 9898998)
							this.textColor = c;
					}
				}

				Game.drawColoredString(g, String.valueOf(resolveValue(actor)), absX, absY, this.textColor);
			}
			break;

		case 3: // 文本块
			if (this.textBlock == null)
				this.textBlock = new TextBlock(this.data);
			if (this.textBlock != null) {
				// Centers horizontally on the block width and vertically on one cell. Example:
				// bounds width 100 and text width 60 start 20 pixels in.
				int stripX = absX + (this.bounds.right - this.textBlock.width) / 2;
				int stripY = absY + (this.bounds.bottom - GameCanvas.cellSize)
						/ 2;
				this.textBlock.draw(g, stripX, stripY);
			}
			break;

		case 4: // 动态精灵 (数组)
			if (this.parts == null)
				this.parts = Game.split(this.data, ',');
			// Data is "mode,values,expression,spriteName"; values are '+'-separated frame numbers.
			if (this.parts != null && this.parts.length >= 4) {
				int mode = Game.parseInt(this.parts[0]);

				if (this.subParts == null) {
					this.subParts = Game.split(this.parts[1], '+');

					this.subValues = new int[this.subParts.length];
					for (int i = 0; i < this.subParts.length; i++)
						this.subValues[i] = Game.parseInt(this.subParts[i]);
				}

				String valueExpr = this.parts[2];
				String sprName = this.parts[3];
				int rawVal = computeValueFor(valueExpr, actor);

				int frameVal = rawVal;
				// The expression's value picks from values when it is a valid index, else it is
				// used directly. Example: values 4+7+9 with value 1 draw frame 7; value 5 draws
				// frame 5.
				if (!Game.outOfRange(rawVal, this.subValues))
					frameVal = this.subValues[rawVal]; // rawVal作为索引

				ensureSprite(sprName);
				if (this.sprite != null && this.sprite.sequences != null) {
					// Mode 0 draws one box, 1 a composed frame, and 2 plays the sequence and steps
					// it each draw.
					switch (mode) {
					case 0:
						this.sprite.drawFrame(g, x + relX, y + relY, frameVal,
								0);
						break;
					case 1:
						this.sprite.drawFrameParts(g, x + relX, y + relY,
								frameVal, this.sprite.image, 0);
						break;
					case 2:
						this.sprite.setFrame(frameVal);
						this.sprite.drawCurrent(g, x + relX, y + relY);
						this.sprite.advanceWithHold();
						break;
					}
				}
			}
			break;

		case 5: // 精灵
			// Data is "name,frame,flip", read only while no sprite is loaded.
			if (this.sprite == null) {
				String[] arr = Game.split(this.data, ',');
				if (arr != null && arr.length >= 3) {
					String imgName = arr[0];
					this.frameIndex = Game.parseInt(arr[1]);
					this.flipMode = Game.parseInt(arr[2]);
					ensureSprite(imgName);
				}
			}
			if (this.sprite != null && this.sprite.sequences != null) {
				this.sprite.roleId = this.frameIndex;
				this.sprite.setFrame(frameIndex);
				this.sprite.mirrored = (byte) this.flipMode;

				// The sprite is anchored at the bottom center of the bounds. A nonzero flip draws
				// with mode 2 and sets mirrored so box and hit rectangles mirror too.
				if (this.flipMode == 0) {
					this.sprite.drawCurrent(g, absX + this.bounds.right / 2,
							absY + this.bounds.bottom);
				} else {
					this.sprite.drawFrameParts(g,
							absX + this.bounds.right / 2, absY
									+ this.bounds.bottom, this.sprite.curFrame,
							this.sprite.image, 2);
				}

				this.sprite.advanceWithHold();
			}
			break;

		case 6: // 动作面板 (装备/购买)
			// Data is "rows,cols,cellWidth,cellHeight,script,visible". The menu is built once, so its position comes
			// from the first draw.
			if (this.menu == null) {
				String[] arr = Game.split(this.data, ',');
				if (arr != null && arr.length >= 6) {
					int rows = Game.parseInt(arr[0]);
					int cols = Game.parseInt(arr[1]);
					int cellWidth = Game.parseInt(arr[2]);
					int cellHeight = Game.parseInt(arr[3]);
					String script = arr[4];
					int visibleCount = Game.parseInt(arr[5]);

					// The script name picks the item list: "arm" uses Game.armItems, "buy" uses
					// Game.buyItems.
					if (script.equals("arm"))
						this.menu = new MenuPanel(rows, cols, Game.armItems, cellWidth, cellHeight);
					if (script.equals("buy"))
						this.menu = new MenuPanel(rows, cols, Game.buyItems, cellWidth, cellHeight);
					this.menu.visibleCount = (byte) visibleCount;
					this.menu.posX = x + relX;
					this.menu.posY = y + relY;
					this.menu.loadScript(script);
				}
			}
			if (this.menu != null)
				this.menu.paint(g);
			break;

		case 7: // 图标
		{
			// Data is an index into Game.equipped; an index out of range or an empty slot draws
			// nothing.
			int idx = Game.parseInt(this.data);
			if (Game.outOfRange(idx, Game.equipped))
				return;
			if (Game.equipped[idx] == null)
				return;
			Game.drawIcon(g, 0, Game.equipped[idx].icon, absX, absY);
			break;
		}

		case 8: // 动作标签
		{
			// Draws the icon and name for the index in data, then takes the level from the data of
			// the actor's widget at the scene's last selected position.
			int idx = Game.parseInt(this.data);
			Game.drawIcon(g, 1, idx, absX, absY);
			Game.drawColoredString(g, Skill.dataTable.strings[0][idx], absX, absY, 0);

			if (Game.outOfRange(actor.scene.lastSelected, actor.frameSets[actor.curFrame].items)) {
				return;
			} else {
				WidgetSlot item = (WidgetSlot) actor.frameSets[actor.curFrame].items
						.elementAt(actor.scene.lastSelected);
				if (item != null && item.bounds != null)
					MenuPanel.selectedLevel = Game.parseInt(item.data);
			}
			break;
		}

		case 9:
			Hotbar.drawSlot(g, Game.parseInt(this.data), absX, absY);
			break;

		case 10: // 任务列表
		{
			// Data is "options,max,ignored,script"; options are '+'-separated and the third field
			// is parsed and discarded.
			String[] arr = Game.split(this.data, ',');
			if (arr != null && arr.length >= 4) {
				if (this.menu == null) {
					String[] opts = Game.split(arr[0], '+');
					int maxVal = Game.parseInt(arr[1]);
					Game.parseInt(arr[2]);
					String script = arr[3];
					// Example: "a+b+c" with max 0 or 5 gives max 3; a single option keeps max as
					// given.
					if ((maxVal == 0 || maxVal >= opts.length)
							&& opts.length > 1)
						maxVal = opts.length;

					// When the label equals this literal, options come from the active quests and
					// nothing is built while none are active.
					if (this.label.equals("任务菜单")) {
						opts = Quest.getActiveNames();
						if (opts == null || opts.length == 0)
							return;
					}

					this.menu = new MenuPanel(x + relX, y + relY, null, opts,
							maxVal);
					this.menu.loadScript(script);

					this.menu.lineHeight = 21;
					this.menu.width = w;
					this.menu.height = h;
					this.menu.posX = x + relX;
					this.menu.posY = y + relY;
					this.menu.highlighted = false;
				}

				if (this.menu != null && Quest.activeQuests.size() > 0) {
					// Lines are refreshed from the active quests on every draw, with at most 4
					// visible. With none left the list is not drawn.
					String[] opts = Quest.getActiveNames();
					this.menu.setLines(opts);
					this.menu.visibleCount = (byte) opts.length;
					if (this.menu.visibleCount > 4)
						this.menu.visibleCount = 4;
					this.menu.paint(g);
				}
			}
			break;
		}

		case 11: // 滚动文本
		{
			// Marquee: the text starts centered and moves one pixel left each draw. Example: width
			// 100, text 60: it starts 20 in; past offset 80 it jumps to -80, placing it at the
			// right edge.
			int textWidth = Game.textWidth(this.data);
			g.setClip(x + relX, y + relY, this.bounds.right,
					this.bounds.bottom);
			Game.drawText(
					g,
					this.data,
					absX + (this.bounds.right - textWidth) / 2
							- this.scrollOffset,
					absY + this.bounds.bottom / 2, 0);
			this.scrollOffset++;
			if (this.scrollOffset > textWidth
					+ (this.bounds.right - textWidth) / 2)
				this.scrollOffset = -this.bounds.right
						+ (this.bounds.right - textWidth) / 2;
			break;
		}

		case 12: // 文本 (居中)
		{
			// Centered on the bounds; y is the vertical middle.
			int textWidth = Game.textWidth(this.data);
			Game.drawText(g, this.data,
					absX + this.bounds.right / 2 - textWidth / 2,
					absY + this.bounds.bottom / 2, 0);
			break;
		}

		case 13: // 进度条
			// Data is "frame,numerator,denominator"; the last two are expressions evaluated for
			// the actor each draw.
			if (takeFirstPass())
				this.sizeParts = Game.split(this.data, ',');

			if (this.sizeParts != null && this.sizeParts.length >= 3) {
				int frameIdx = Game.parseInt(this.sizeParts[0]);
				int numerator = computeValueFor(this.sizeParts[1], actor);
				int denominator = computeValueFor(this.sizeParts[2], actor);

				if (actor == null || actor.sequences == null)
					break;

				// Example: numerator 30, denominator 60 and width 100 fill 50 pixels. The result
				// is capped at the full width. A zero denominator fills nothing.
				int filledW = Game.barLength(numerator, denominator, this.bounds.right);

				Rect clip = new Rect(absX, absY, filledW, this.bounds.bottom);
				actor.drawFrameClipped(g, absX, absY, frameIdx, 0, clip);
			}
			break;

		case 14: // 背景框
		{
			if (!this.showFrame)
				break;

			int useX = absX;
			int useY = absY;
			short bgW = w;
			short bgH = h;

			// Keeps the box 3 pixels inside the screen. Example: screen width 240, width 200, x 50
			// moves to 37.
			if (useX < 0)
				useX = 3;
			if (useY < 0)
				useY = 3;
			if (bgW + useX > GameCanvas.screenWidth - 3)
				useX = GameCanvas.screenWidth - bgW - 3;
			if (bgH + useY > GameCanvas.screenHeight - 3)
				useY = GameCanvas.screenHeight - bgH - 3;

			// Draws only when a textBlock exists; this branch never creates one.
			if (this.textBlock != null) {
				Game.drawBox(g, useX - 3, useY - 3, bgW + 6, bgH + 6);
				this.textBlock.draw(g, useX, useY);
			}
			break;
		}
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Data is a hex color: "FF0000" gives red. Empty data, a parse failure or -1 give white.
	 */
	private void applyColor(Graphics g) {
		if (this.data.length() > 0) {
			int color = -1;
			try {
				color = Integer.parseInt(this.data, 16);
			} catch (Exception e) {
			}
			if (color == -1) {
				g.setColor(0xFFFFFF);
				return;
			}
			g.setColor(color);
		} else {
			g.setColor(0xFFFFFF);
		}
	}

	/**
	 * Returns true only on the first call for this slot.
	 */
	private boolean takeFirstPass() {
		if (!this.parsed) {
			this.parsed = true;
			return true;
		}
		return false;
	}

	/**
	 * True for the menu-backed types, 6 and 10.
	 */
	public final boolean isActionType() {
		if (this.type != 6 && this.type != 10)
			return false;
		else
			return true;
	}

	/**
	 * Loads once. Name "hud" gives "/hud.act" and "/hud.png", which AnimatedSprite turns into
	 * "/sprite/hud.act" and "/sprite/hud.png".
	 */
	private void ensureSprite(String name) {
		if (this.sprite == null) {
			String actPath = new StringBuffer().append("/").append(name)
					.append(".act").toString();
			String pngPath = new StringBuffer().append("/").append(name)
					.append(".png").toString();
			this.sprite = new AnimatedSprite(pngPath, actPath, 0);
		}
	}
}
