package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game: the canvas that XMidlet shows, its loop, the field, the script interpreter and the
 * state and helpers that the other classes share.
 */
public final class Game extends GameCanvas implements Runnable {

	// States of the game; 29 is set by XMidlet.pauseApp.
	static final int STATE_TITLE = 0;
	static final int STATE_FIELD = 1;
	static final int STATE_PAUSED = 29;

	static int state;
	static int previousState;
	static Music music;
	static String musicName;
	static int tick;
	static int animTick;
	static int frameCounter;
	static int gameMode;

	static ResourceCache cache = new ResourceCache();
	static BitmapFont font;

	// The field.
	static int cameraX;
	static int cameraY;
	static int mapWidth;
	static int mapHeight;
	static int tileWidth = 16;
	static int tileCount;
	static int mapRows;
	static int mapIndex;
	static byte[][] collision;
	static int[][] exits;
	static TileMap tileMap;
	static Vector actors = new Vector();
	static Actor[] heroes = new Actor[1];
	static Actor lastTarget;
	static Image shadowImage;
	static AnimatedSprite menuSprite;
	static AnimatedSprite mainActor;
	static AnimatedSprite icons;
	static Vector effects = new Vector();
	static Vector numbers = new Vector();
	static Vector runners = new Vector();
	static int occupiedCol = -1;
	static int occupiedRow = -1;
	static int heldKey = -1;
	static int keyCount;

	// Fight and level.
	static int comboTimer;
	static int flashCount;
	static int shakeTime;
	static int shakeCount;
	static int hitCount;
	static int bossKills;
	static int difficulty;
	static int levelCount;
	static int levelAtkBonus = 2;
	static int levelDefBonus = 1;
	static int levelSpellBonus = 1;
	static int tier;
	static int tierAtkBonus = 1;
	static int tierDefBonus = 1;
	static int tierSpellBonus = 1;
	static int expGain;
	static boolean needsRefresh;
	static boolean inputLocked;
	static boolean menuOpen;
	static int pendingMenu = -1;
	static boolean showGameOver;
	static Vector dialogQueue = new Vector();
	static int[] lineColors = { 0xFFFF66, 0xFFFFFF, 0x66FF66, 0x66CCFF, 0xFF6666, 0xFFFFFF, 0x66FF66,
			0x6699FF, 0xCC66FF, 0xFF9900, 0x999999, 0x000000, 0xFF9900, 0xCCCCCC, 0xCCCCCC, 0x66FF66,
			0xFFCC00, 0x888888 };

	// What the player holds.
	static int gold;
	static int skillPoints;
	static int[] skillLevels = new int[16];
	static int[] cooldowns = new int[16];
	static int[] cooldownMax = new int[16];
	static int[] slotBindings = new int[16];
	static Vector inventory = new Vector();
	static Equipment[] equipped = new Equipment[10];
	static int activeSetId = -1;
	static Vector armItems = inventory;
	static Vector bagItems = inventory;
	static Vector buyItems = new Vector();
	static Vector menuItems = new Vector();
	static Hashtable values = new Hashtable();
	static Hashtable counts = new Hashtable();
	static boolean busy;
	static int busyTimer;
	static boolean gamePaused;
	static int freezeFrames;
	static boolean musicOn = true;
	static int volume = 60;

	Thread loop;

	public Game() {
		font = new BitmapFont("/font.bin");
		Actor.loadData("/data/actor.txt");
		Unit.loadData("/data/unit.txt");
		Item.loadData("/data/status.txt");
		Equipment.loadData("/data/equip.txt");
		Skill.loadData("/data/skill.txt");
		Quest.load("/data/quest.txt");
		shadowImage = cache.loadImage("/sprite/shadow.png", 1);
		mainActor = new AnimatedSprite("/sji.png", "/sji.act", 1);
		icons = new AnimatedSprite("/sji.png", "/sji.act", 1);
		showTitle();
		loop = new Thread(this);
		loop.start();
	}

	public void run() {
		while (XMidlet.instance != null) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				update();
			}
			repaint();
			serviceRepaints();
			long rest = 60 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One tick: scripts, actors, effects, camera and timers of the current state.
	 */
	final void update() {
		tick++;
		animTick++;
		frameCounter++;
		gamePaused = state == STATE_PAUSED;
		if (state == STATE_PAUSED) {
			return;
		}
		if (freezeFrames > 0) {
			freezeFrames--;
		}
		if (MenuPanel.panels.size() > 0) {
			MenuPanel.notifyActivated();
		}
		for (int i = 0; i < runners.size(); i++) {
			Actor runner = (Actor) runners.elementAt(i);
			runScript(runner);
			if (runner.animState != 1) {
				runners.removeElement(runner);
				i--;
			}
		}
		if (state != STATE_FIELD) {
			return;
		}
		menuOpen = dialogQueue.size() > 0;
		busy = menuOpen || inputLocked;
		if (busyTimer > 0) {
			busyTimer--;
		}
		for (int i = 0; i < cooldowns.length; i++) {
			if (cooldowns[i] > 0) {
				cooldowns[i]--;
			}
		}
		Actor hero = heroes[0];
		for (int i = 0; i < actors.size(); i++) {
			Actor a = (Actor) actors.elementAt(i);
			a.update();
			// A hit's block timer and push force run out, so the stagger after it can end.
			if (a.blockTimer > 0) {
				a.blockTimer--;
			}
			if (a.pushForce > 0) {
				a.pushForce--;
			}
			runScript(a);
			// A hit ends an enemy's script; once it stands again out of reach it chases anew.
			if (a.actorType == 1 && a.isAggroed && a.animState == 0 && a.state == 0 && isActive(a) && hero.health > 0
					&& (Math.abs(a.offsetX - hero.offsetX) > a.activeRange || Math.abs(a.offsetY - hero.offsetY) >= 10)) {
				a.playFrom(11);
			}
		}
		if (state != STATE_FIELD) {
			return;
		}
		if (heldKey >= 0 && !inputLocked && MenuPanel.panels.size() == 0 && Dialog.stack.size() == 0
				&& !menuOpen && !hero.isFrozen && hero.health > 0 && hero.stunTimer == 0) {
			moveActor(hero, heldKey, false);
		}
		for (int i = actors.size() - 1; i > 0; i--) {
			if (((Actor) actors.elementAt(i)).dead) {
				actors.removeElementAt(i);
			}
		}
		for (int i = 0; i < effects.size(); i++) {
			Effect e = (Effect) effects.elementAt(i);
			e.countDown();
			if (e.finished) {
				effects.removeElementAt(i--);
			}
		}
		if (shakeTime > 0) {
			shakeTime--;
			mainActor.advanceWithHold();
		}
		followHero();
		checkExit();
	}

	// ---------------------------------------------------------------- drawing

	protected void paint(Graphics g) {
		synchronized (this) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Drawing the field ticks its statuses and effects, so a pause hides it.
			if (state == STATE_FIELD) {
				paintField(g);
			} else if (state == STATE_TITLE || state == STATE_PAUSED) {
				drawText(g, "无名传说", (screenWidth - textWidth("无名传说")) / 2, lineHeight * 2, 0xFFCC00);
			}
			MenuPanel.paintAll(g);
			if (dialogQueue.size() > 0) {
				((MessageBox) dialogQueue.elementAt(0)).paint(g);
			}
			MessageQueue.paintAll(g, 4, screenHeight - lineHeight * 4);
			Message.draw(g);
			Dialog.drawTop(g);
			if (state == STATE_PAUSED) {
				fillRect(g, 0, screenHeight / 2 - lineHeight, screenWidth, lineHeight * 2);
				drawText(g, "暂停 按任意键继续", (screenWidth - textWidth("暂停 按任意键继续")) / 2,
						screenHeight / 2 - lineHeight / 2, 0xFFFFFF);
			}
		}
	}

	private void paintField(Graphics g) {
		int shake = shakeTime > 0 ? (shakeTime % 2 == 0 ? 3 : -3) : 0;
		g.translate(shake, 0);
		tileMap.drawAt(g, 0, 0);
		// Back to front by the actors' feet.
		Actor[] sorted = new Actor[actors.size()];
		actors.copyInto(sorted);
		for (int i = 1; i < sorted.length; i++) {
			Actor a = sorted[i];
			int j = i - 1;
			while (j >= 0 && sorted[j].offsetY > a.offsetY) {
				sorted[j + 1] = sorted[j];
				j--;
			}
			sorted[j + 1] = a;
		}
		for (int i = 0; i < sorted.length; i++) {
			sorted[i].draw(g);
		}
		for (int i = 0; i < effects.size(); i++) {
			((Effect) effects.elementAt(i)).updateAndDraw(g);
		}
		if (shakeTime > 0 && lastTarget != null) {
			mainActor.drawCurrent(g, lastTarget.getScreenX(), lastTarget.getScreenY() - 20);
		}
		for (int i = 0; i < numbers.size(); i++) {
			int[] n = (int[]) numbers.elementAt(i);
			drawText(g, String.valueOf(n[2]), n[0] + cameraX, n[1] + cameraY - (20 - n[3]), n[4]);
			if (--n[3] <= 0) {
				numbers.removeElementAt(i--);
			}
		}
		for (int i = 0; i < sorted.length; i++) {
			sorted[i].drawSpeech(g);
		}
		g.translate(-shake, 0);
		paintHud(g);
	}

	private void paintHud(Graphics g) {
		Actor hero = heroes[0];
		g.setColor(0x400000);
		g.fillRect(2, 2, 60, 5);
		g.setColor(0xFF3030);
		g.fillRect(2, 2, barLength(hero.health, hero.maxHealth, 60), 5);
		g.setColor(0x000040);
		g.fillRect(2, 8, 60, 5);
		g.setColor(0x3060FF);
		g.fillRect(2, 8, barLength(hero.mana, hero.maxMana, 60), 5);
		drawText(g, "金" + gold, 66, 1, 0xFFCC00);
		int y = screenHeight - 18;
		for (int i = 0; i < 6; i++) {
			int x = 2 + i * 18;
			g.setColor(0x303030);
			g.drawRect(x - 1, y - 1, 17, 17);
			Hotbar.drawSlot(g, Hotbar.pageOffset * 6 + i, x, y);
		}
		drawText(g, String.valueOf(Hotbar.pageOffset + 1), 2 + 6 * 18, y, 0xCCCCCC);
	}

	/**
	 * Clips the region to the image, skips an empty one, and draws it with the transform. A true
	 * flag also skips a region that starts outside the image.
	 */
	static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int transform,
			boolean flag) {
		if (img == null || w <= 0 || h <= 0) {
			return;
		}
		if (flag && (sx < 0 || sy < 0 || sx >= img.getWidth() || sy >= img.getHeight())) {
			return;
		}
		w = Math.min(w, img.getWidth() - sx);
		h = Math.min(h, img.getHeight() - sy);
		g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawRegionClipped(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y,
			int transform, Rect clip) {
		if (clip != null) {
			g.setClip(clip.left, clip.top, clip.right, clip.bottom);
		}
		drawRegion(g, img, sx, sy, w, h, x, y, transform, true);
		if (clip != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * The MIDP transforms 4 to 7 turn the region a quarter, so its width and height change places.
	 */
	static boolean swapsAxes(int transform) {
		return transform >= 4 && transform <= 7;
	}

	static void drawBox(Graphics g, int x, int y, int w, int h) {
		fillRect(g, x, y, w, h);
		g.setColor(0x29AAFF);
		g.drawRect(x, y, w - 1, h - 1);
	}

	static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x102040);
		g.fillRect(x, y, w, h);
	}

	/**
	 * kind 0 is an item icon, kind 1 a skill icon, both from the icon sheet.
	 */
	static void drawIcon(Graphics g, int kind, int id, int x, int y) {
		icons.drawFrame(g, x, y, kind == 0 ? id : 16 + id, 0);
	}

	/**
	 * An RGB colour of 0 keeps the colour already set.
	 */
	static void drawText(Graphics g, String text, int x, int y, int color) {
		if (color != 0) {
			g.setColor(color);
		}
		font.drawString(g, text, x, y);
	}

	static void drawColoredString(Graphics g, String text, int x, int y, int colorIndex) {
		drawText(g, text, x, y, lineColors[colorIndex]);
	}

	/**
	 * Draws one glyph in the current colour; an anchor with Graphics.HCENTER centres it on x.
	 */
	static void drawChar(Graphics g, char c, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= charWidth(c) / 2;
		}
		font.drawChar(g, c, x, y);
	}

	/**
	 * Ends a run of drawChar calls: the clip that the caller narrowed is opened to the screen.
	 */
	static void flushText(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	static int charWidth(char c) {
		return BitmapFont.charWidth(c);
	}

	static int textWidth(String text) {
		return font.stringWidth(text);
	}

	/**
	 * The lines of marked-up text wrapped at width, without the markup.
	 */
	static String[] wrapText(String text, int width) {
		return new TextBlock(text, width).lines;
	}

	/**
	 * The colour of every visible character of marked-up text, in order.
	 */
	static int[] parseCharWidths(String text) {
		TextBlock block = new TextBlock(text);
		int n = 0;
		for (int i = 0; i < block.colors.length; i++) {
			n += block.colors[i].length;
		}
		int[] result = new int[n];
		n = 0;
		for (int i = 0; i < block.colors.length; i++) {
			System.arraycopy(block.colors[i], 0, result, n, block.colors[i].length);
			n += block.colors[i].length;
		}
		return result;
	}

	static String removeChar(String text, char c) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != c) {
				b.append(text.charAt(i));
			}
		}
		return b.toString();
	}

	static int barLength(int value, int max, int length) {
		if (max <= 0) {
			return 0;
		}
		return Math.max(0, Math.min(length, value * length / max));
	}

	// ---------------------------------------------------------------- keys

	protected void keyPressed(int keyCode) {
		synchronized (this) {
			int key = mapKeyCode(keyCode);
			keyCount++;
			Message.dismiss(key);
			if (state == STATE_PAUSED) {
				resume();
				return;
			}
			if (dialogQueue.size() > 0) {
				MessageBox box = (MessageBox) dialogQueue.elementAt(0);
				if (box.isAllShown()) {
					dialogQueue.removeElementAt(0);
				} else {
					box.advance();
				}
				return;
			}
			if (Dialog.stack.size() > 0) {
				Dialog.dispatchKey(key);
				return;
			}
			if (MenuPanel.panels.size() > 0) {
				MenuPanel.dispatchKey(key);
				return;
			}
			if (state == STATE_FIELD && !inputLocked) {
				fieldKey(key);
			}
		}
	}

	protected void keyReleased(int keyCode) {
		heldKey = -1;
	}

	protected void showNotify() {
		if (state == STATE_PAUSED) {
			resume();
		}
	}

	protected void hideNotify() {
		if (XMidlet.instance != null) {
			XMidlet.instance.pauseApp();
		}
	}

	static void resume() {
		state = previousState;
		if (music != null && musicOn) {
			music.play(-1);
		}
	}

	/**
	 * Arrows walk, fire talks or attacks, the left soft key opens the game menu, 1 to 6 use the
	 * hotbar, 0 turns its page, and a skill's trigger key casts it.
	 */
	private void fieldKey(int key) {
		Actor hero = heroes[0];
		switch (key) {
		case 1:
			heldKey = 1;
			break;
		case 2:
			heldKey = 0;
			break;
		case 3:
			heldKey = 3;
			break;
		case 4:
			heldKey = 2;
			break;
		case 5:
			Actor other = findTalker();
			if (other != null) {
				// A talk already under way goes on.
				if (other.animState != 1) {
					other.mirrored = (byte) (other.offsetX < hero.offsetX ? 0 : 1);
					other.playFromMode(1, true);
				}
			} else if (hero.animState != 1 && hero.canAttack() && !busy && busyTimer == 0 && hero.health > 0) {
				busyTimer = 4;
				hero.playFrom(5);
			}
			break;
		case 6:
			MenuPanel.push(new MenuPanel("gameMenu", "gameMenu", 1, 1));
			break;
		case KEY_NUM0:
			Hotbar.pageOffset = 1 - Hotbar.pageOffset;
			break;
		default:
			if (key >= KEY_NUM1 && key <= KEY_NUM6) {
				Hotbar.useSlot(key - KEY_NUM1);
			} else {
				Skill.castSkill(key);
			}
		}
	}

	/**
	 * The nearest living non-hostile actor beside the hero, or null.
	 */
	private static Actor findTalker() {
		Actor hero = heroes[0];
		for (int i = 1; i < actors.size(); i++) {
			Actor a = (Actor) actors.elementAt(i);
			if (!a.isHostile && !a.dead && a.scriptLines != null && Math.abs(a.offsetX - hero.offsetX) < 32
					&& Math.abs(a.offsetY - hero.offsetY) < 20) {
				return a;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- title and new game

	static void showTitle() {
		state = STATE_TITLE;
		stopMusic();
		MenuPanel.removePanel(-1);
		Dialog.stack.removeAllElements();
		dialogQueue.removeAllElements();
		runners.removeAllElements();
		MessageQueue.messages.removeAllElements();
		String[] entries = { "新游戏", "读取进度", "帮助", "退出" };
		MenuPanel title = new MenuPanel(0, 0, null, entries, 0);
		title.setPadding(4, 0);
		MenuPanel.push(title);
	}

	/**
	 * The title list: new game, load, help, quit.
	 */
	public final void onMenuSelect(MenuPanel panel, int index) {
		switch (index) {
		case 0:
			newGame();
			break;
		case 1:
			MenuPanel.push(new MenuPanel("loadMenu", "loadMenu", 1, 1));
			break;
		case 2:
			MenuPanel.updateItemLabel(0, "&H", -1, -1, true, 0, 0);
			break;
		case 3:
			XMidlet.quit();
			break;
		}
	}

	static void newGame() {
		MenuPanel.removePanel(-1);
		values.clear();
		counts.clear();
		inventory.removeAllElements();
		Quest.activeQuests.removeAllElements();
		Hotbar.clearAll();
		for (int i = 0; i < equipped.length; i++) {
			equipped[i] = null;
		}
		for (int i = 0; i < skillLevels.length; i++) {
			skillLevels[i] = 0;
			cooldowns[i] = 0;
			slotBindings[i] = -1;
		}
		activeSetId = -1;
		gold = 50;
		skillPoints = 1;
		heroes[0] = new Actor(0);
		showGameOver = true;
		Equipment.addItems(0, 3);
		loadMap(0, -1, -1);
		state = STATE_FIELD;
	}

	// ---------------------------------------------------------------- maps

	/**
	 * Loads /map/<index>.map; a position of -1 keeps the map's own start.
	 */
	static void loadMap(int index, int heroX, int heroY) {
		String[] lines = split(readText("/map/" + index + ".map"), '\n');
		String[] head = split(lines[0], ',');
		mapIndex = index;
		gameMode = parseInt(head[2]);
		levelCount = parseInt(head[3]);
		tier = parseInt(head[4]);
		tileCount = parseInt(head[5]);
		mapRows = parseInt(head[6]);
		mapWidth = tileCount * tileWidth;
		mapHeight = mapRows * tileWidth;
		byte[][] tiles = new byte[mapRows][tileCount];
		collision = new byte[mapRows][tileCount];
		for (int r = 0; r < mapRows; r++) {
			String[] t = split(lines[1 + r], ',');
			String[] c = split(lines[1 + mapRows + r], ',');
			for (int col = 0; col < tileCount; col++) {
				tiles[r][col] = (byte) parseInt(t[col]);
				collision[r][col] = (byte) parseInt(c[col]);
			}
		}
		cache.purge();
		effects.removeAllElements();
		numbers.removeAllElements();
		actors.removeAllElements();
		Actor hero = heroes[0];
		hero.waypoints.removeAllElements();
		actors.addElement(hero);
		Vector exitRows = new Vector();
		for (int i = 1 + mapRows * 2; i < lines.length; i++) {
			String[] f = split(lines[i], ',');
			if (f[0].equals("a")) {
				Actor a = new Actor(parseInt(f[1]));
				placeActor(a, parseInt(f[2]), parseInt(f[3]));
				actors.addElement(a);
			} else if (f[0].equals("s") && heroX < 0) {
				heroX = parseInt(f[1]);
				heroY = parseInt(f[2]);
			} else if (f[0].equals("e")) {
				exitRows.addElement(new int[] { parseInt(f[1]), parseInt(f[2]), parseInt(f[3]), parseInt(f[4]),
						parseInt(f[5]) });
			}
		}
		exits = new int[exitRows.size()][];
		exitRows.copyInto(exits);
		placeActor(hero, heroX, heroY);
		moveOccupancy(hero.offsetX, hero.offsetY, -1, -1);
		tileMap = new TileMap(screenWidth, screenHeight, tileWidth);
		tileMap.setMap(cache.loadImage("/sprite/" + head[0] + ".png", 0), tiles, collision);
		tileMap.reset();
		cameraX = 0;
		cameraY = 0;
		followHero();
		playMusic(head[1]);
	}

	private static void placeActor(Actor a, int x, int y) {
		a.offsetX = x;
		a.offsetY = y;
		a.drawX = x;
		a.drawY = y;
		a.pathLastX = x;
		a.pathLastY = y;
	}

	/**
	 * Keeps the hero in the middle of the view, the view inside the map, and the tile buffer on
	 * the view.
	 */
	static void followHero() {
		Actor hero = heroes[0];
		cameraX = Math.min(0, Math.max(screenWidth - mapWidth, screenWidth / 2 - hero.offsetX));
		cameraY = Math.min(0, Math.max(screenHeight - mapHeight, screenHeight / 2 - hero.offsetY));
		// TileMap redraws one row and column a call, so a long way is taken a tile at a time.
		for (int i = 0; i < 64 && (tileMap.offsetX != -cameraX || tileMap.offsetY != -cameraY); i++) {
			tileMap.scrollTo(stepTo(tileMap.offsetX, -cameraX), stepTo(tileMap.offsetY, -cameraY));
		}
	}

	private static int stepTo(int from, int to) {
		return from + Math.max(-tileWidth, Math.min(tileWidth, to - from));
	}

	private static void checkExit() {
		Actor hero = heroes[0];
		int col = hero.offsetX / tileWidth;
		int row = hero.offsetY / tileWidth;
		for (int i = 0; i < exits.length; i++) {
			if (exits[i][0] == col && exits[i][1] == row) {
				loadMap(exits[i][2], exits[i][3], exits[i][4]);
				return;
			}
		}
	}

	private static boolean tileBlocked(int x, int y) {
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
			return true;
		}
		return collision[y / tileWidth][x / tileWidth] != 0;
	}

	/**
	 * Moves an actor a step in a canvas direction (0 down, 1 up, 2 right, 3 left). A walk turns
	 * and animates him; a knock only pushes.
	 */
	public final void moveActor(Actor actor, int dir, boolean knock) {
		int step = actor.getStep();
		if (!knock) {
			// action is in canvas directions; mirrored 1 faces left.
			actor.setDirection(dir);
			dir = actor.action;
			if (dir == 2) {
				actor.mirrored = 0;
			} else if (dir == 3) {
				actor.mirrored = 1;
			}
			actor.setFrame(1);
		}
		if (!canMoveDist(actor, dir, step)) {
			return;
		}
		int oldX = actor.offsetX;
		int oldY = actor.offsetY;
		int dx = dir == 2 ? step : dir == 3 ? -step : 0;
		int dy = dir == 0 ? step : dir == 1 ? -step : 0;
		actor.offsetX += dx;
		actor.offsetY += dy;
		actor.drawX += dx;
		actor.drawY += dy;
		if (actor.roleId == 0) {
			moveOccupancy(actor.offsetX, actor.offsetY, oldX, oldY);
		}
	}

	/**
	 * Records the cell the hero stands on; other actors do not walk into it.
	 */
	public static void moveOccupancy(int x, int y, int oldX, int oldY) {
		occupiedCol = x / tileWidth;
		occupiedRow = y / tileWidth;
	}

	static boolean canMoveDist(Actor actor, int dir, int n) {
		int x = actor.offsetX + (dir == 2 ? n : dir == 3 ? -n : 0);
		int y = actor.offsetY + (dir == 0 ? n : dir == 1 ? -n : 0);
		if (tileBlocked(x, y)) {
			return false;
		}
		if (actor.roleId != 0 && x / tileWidth == occupiedCol && y / tileWidth == occupiedRow
				&& (actor.offsetX / tileWidth != occupiedCol || actor.offsetY / tileWidth != occupiedRow)) {
			return false;
		}
		return true;
	}

	static boolean canMoveDir(Actor actor, int dir) {
		return canMoveDist(actor, dir, actor.getStep());
	}

	/**
	 * True when the point can move dist in the canvas direction.
	 */
	static boolean isBlocked(int x, int y, int dist, int dir) {
		return !tileBlocked(x + (dir == 2 ? dist : dir == 3 ? -dist : 0), y + (dir == 0 ? dist : dir == 1 ? -dist : 0));
	}

	// ---------------------------------------------------------------- fight

	static boolean isActive(Actor a) {
		return !a.dead && (a.actorType > 1 || a.health > 0);
	}

	static boolean enemiesPresent() {
		for (int i = 1; i < actors.size(); i++) {
			Actor a = (Actor) actors.elementAt(i);
			if (a.actorType == 1 && a.isAggroed && isActive(a)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Armour takes off half its value, leaving at least 1.
	 */
	static int reduceByArmor(int damage, int armor) {
		return Math.max(1, damage - armor / 2);
	}

	/**
	 * Resistance r keeps 100 / (100 + r) of the damage, at least 1.
	 */
	static int reduceByResist(int damage, int resist) {
		return Math.max(1, damage * 100 / (100 + Math.max(0, resist)));
	}

	/**
	 * kind 0 is a rising number of value; kind 1 a mark where flag 0 is a spark of skin variant,
	 * flag 1 a hit word (0 crit, 1 counter, 2 block) and flag 2 a pick-up sparkle.
	 */
	static void spawnNumber(int kind, int x, int y, int value, int variant, int flag) {
		if (kind == 0) {
			numbers.addElement(new int[] { x, y, value, 20, 0xFFFF00 });
			return;
		}
		switch (flag) {
		case 0:
			Effect.spawn(0, x, y, variant);
			break;
		case 1:
			Effect.spawn(1 + variant % 3, x, y, 0);
			if (variant == 0) {
				freezeFrames = 2;
			}
			break;
		default:
			Effect.spawn(7, x, y, variant);
			break;
		}
	}

	static void addEffect(Effect e) {
		effects.addElement(e);
	}

	/**
	 * A point in the middle of where the two boxes overlap, or null when they do not.
	 */
	static Point findHitPoint(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		if (!rectsOverlap(ax, ay, aw, ah, bx, by, bw, bh)) {
			return null;
		}
		int left = Math.max(ax, bx);
		int top = Math.max(ay, by);
		int right = Math.min(ax + aw, bx + bw);
		int bottom = Math.min(ay + ah, by + bh);
		return new Point((left + right) / 2 - cameraX, (top + bottom) / 2 - cameraY);
	}

	static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
	}

	/**
	 * A beaten enemy dies and pays; the hero's defeat leads to the game-over script.
	 */
	public final void onActorDefeated(Actor actor) {
		if (actor.isInvincible) {
			return;
		}
		actor.isInvincible = true;
		actor.state = 6;
		if (actor.roleId == 0) {
			return;
		}
		int row = actor.roleId;
		heroes[0].exp += Actor.dataTable.getInt(row, 9);
		for (int i = 0; i < Quest.activeQuests.size(); i++) {
			Quest q = new Quest(((int[]) Quest.activeQuests.elementAt(i))[0]);
			if (q.targetId == row && Quest.getState(q.id) == 1) {
				int progress = Quest.getProgress(q.id) + 1;
				Quest.setProgress(q.id, progress);
				if (progress >= q.targetCount) {
					Quest.setState(q.id, 2);
				}
			}
		}
		int item = Actor.dataTable.getInt(row, 12);
		int money = Actor.dataTable.getInt(row, 13);
		if (item >= 0 || money > 0) {
			Effect drop = new Effect("/sji", 0);
			drop.type = 6;
			drop.posX = actor.offsetX;
			drop.posY = actor.offsetY;
			drop.setMode(item >= 0 ? item : -money);
			addEffect(drop);
		}
	}

	static void showLowHealth(int n) {
		MessageQueue.addMessage("生命危险!", 0xFF0000);
		playFeedback(2);
	}

	static boolean canCastSkill() {
		return state == STATE_FIELD && !heroes[0].isSilenced && MenuPanel.panels.size() == 0;
	}

	/**
	 * The actor on the map that speaks under title id, or null.
	 */
	static Actor getIcon(int id) {
		String name = (String) Actor.titles.elementAt(id);
		for (int i = 0; i < actors.size(); i++) {
			Actor a = (Actor) actors.elementAt(i);
			if (name.equals(a.name)) {
				return a;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- music and sound

	/**
	 * A tune that is already loaded is started again, since the title stops it.
	 */
	static void playMusic(String name) {
		if (music != null && name.equals(musicName)) {
			music.play(-1);
			return;
		}
		stopMusic();
		musicName = name;
		music = new Music("/" + name + ".mid");
		music.play(-1);
	}

	static void stopMusic() {
		if (music != null) {
			music.stop();
		}
	}

	static void toggleMusic() {
		musicOn = !musicOn;
		if (musicOn) {
			if (music != null) {
				music.play(-1);
			}
		} else {
			stopMusic();
		}
	}

	static void playSound(int n) {
		playSound(n, 1);
	}

	/**
	 * Tone n, repeated m times, while music is on.
	 */
	static void playSound(int n, int m) {
		if (!musicOn) {
			return;
		}
		try {
			for (int i = 0; i < m; i++) {
				Manager.playTone(60 + n * 3, 60, volume);
			}
		} catch (Exception e) {
		}
	}

	static void playSfx(int n) {
		playSound(n + 6, 1);
	}

	/**
	 * Vibrates n tenths of a second.
	 */
	static void playFeedback(int n) {
		if (musicOn && XMidlet.display != null) {
			XMidlet.display.vibrate(n * 100);
		}
	}

	// ---------------------------------------------------------------- scripts

	/**
	 * Runs the script file from its entry 0 alongside the game.
	 */
	static void runScript(String path) {
		Actor runner = new Actor();
		runner.scriptLines = readScript(path);
		runner.playFrom(0);
		runners.addElement(runner);
	}

	/**
	 * Runs the lines of a dialog's pending action, separated by ';', at once.
	 */
	static void runAction(String text) {
		String[] lines = split(text, ';');
		Actor runner = new Actor();
		for (int i = 0; i < lines.length; i++) {
			runLine(runner, lines[i]);
		}
	}

	/**
	 * Runs the entry that playFrom started, a line after another, until a line holds or the entry
	 * ends; the end resets the actor.
	 */
	public final void runScript(Actor a) {
		if (a == null || a.scriptLines == null || a.animState != 1) {
			return;
		}
		if (a.scriptStarted == 0) {
			a.scriptLine = findEntry(a.scriptLines, a.scriptEntry);
			a.scriptStarted = 1;
			a.elapsed = 0;
		}
		for (int guard = 0; guard < 100; guard++) {
			a.scriptLine++;
			if (a.scriptLine >= a.scriptLines.length || parseCode(a.scriptLines[a.scriptLine]) == 0) {
				a.reset();
				return;
			}
			if (!runLine(a, a.scriptLines[a.scriptLine])) {
				a.scriptLine--;
				return;
			}
			if (a.animState != 1 || a.scriptStarted == 0) {
				return;
			}
		}
	}

	/**
	 * The index of the line "000n" that starts entry n, or the last line when there is none, so
	 * that the entry ends at once.
	 */
	static int findEntry(String[] lines, int entry) {
		for (int i = 0; i < lines.length; i++) {
			if (parseCode(lines[i]) == 0 && parseInt(extractArg(lines[i], 1)) == entry) {
				return i;
			}
		}
		return lines.length;
	}

	/**
	 * Holds (returns false) while the line's wait counts up to n; then counts from 0 again.
	 */
	private static boolean waitFor(Actor a, int n) {
		a.incrementElapsed();
		if (a.elapsed < n) {
			return false;
		}
		a.elapsed = 0;
		return true;
	}

	/**
	 * Runs one line for actor a; false holds the script on this line until the next tick.
	 */
	static boolean runLine(Actor a, String line) {
		MenuPanel panel = a.scene;
		Actor hero = heroes[0];
		switch (parseCode(line)) {
		case 1: // wait n ticks
			return waitFor(a, evalValue(line, 1, a));
		case 3: // end the entry and go to entry n
			a.reset();
			a.playFromMode(evalValue(line, 1, a), true);
			return false;
		case 4: // end the entry
			a.reset();
			return false;
		case 10: // message box: speaker, text
			if (a.elapsed == 0) {
				a.elapsed = 1;
				dialogQueue.addElement(new MessageBox(extractArg(line, 1), extractArg(line, 2), 0, 7));
			}
			if (dialogQueue.size() > 0) {
				return false;
			}
			a.elapsed = 0;
			return true;
		case 11: // speech bubble: text, ticks
			a.setSpeech(extractArg(line, 1), evalValue(line, 2, a));
			return true;
		case 12: // dialog: title, text, pending action
			Dialog dialog = new Dialog(extractArg(line, 1), extractArg(line, 2), 160);
			dialog.pendingAction = extractArg(line, 3);
			Dialog.push(dialog);
			return true;
		case 13: // centred notice that stays until its key: text, key type
			Message.enqueue(new Message(extractArg(line, 1), 0, evalValue(line, 2, a)));
			return true;
		case 14: // coloured line: text, RGB in hex
			MessageQueue.addMessage(extractArg(line, 1), Integer.parseInt(extractArg(line, 2), 16));
			return true;
		case 15: // wait while a dialog or notice is open
			return Dialog.stack.size() == 0 && Message.messages.size() == 0;
		case 16: // close the top dialog
			if (Dialog.stack.size() > 0) {
				Dialog.stack.removeElementAt(Dialog.stack.size() - 1);
			}
			return true;
		case 20: // if the condition does not hold, skip to the matching 021
			if (!testCondition(line, a)) {
				int depth = 0;
				for (a.scriptLine++; a.scriptLine < a.scriptLines.length; a.scriptLine++) {
					int code = parseCode(a.scriptLines[a.scriptLine]);
					if (code == 20) {
						depth++;
					} else if (code == 21 && depth-- == 0) {
						break;
					}
				}
			}
			return true;
		case 21: // end of an if
			return true;
		case 30: // walk to a point
			a.waypoints.addElement(new int[] { evalValue(line, 1, a), evalValue(line, 2, a) });
			return true;
		case 31: // wait until the walk is done
			return a.waypoints.size() == 0;
		case 32: // lock or free the player's input
			inputLocked = evalValue(line, 1, a) != 0;
			heldKey = -1;
			return true;
		case 40: // action: sequence, reset frame, unit, silenced, frozen, status, power, chance; held until played
			int seq = evalValue(line, 1, a);
			if (a.elapsed == 0) {
				a.startAction(seq, evalValue(line, 2, a), evalValue(line, 3, a), evalValue(line, 4, a) != 0,
						evalValue(line, 5, a) != 0, 0, 0, 0, 0);
				if (extractArg(line, 6) != null) {
					a.lastHit.setSkill(evalValue(line, 6, a), evalValue(line, 7, a), evalValue(line, 8, a));
				}
			}
			return waitFor(a, a.frameCount(seq) + 1);
		case 41: // a step inside the screen: 0 down, 1 up, 2 right, 3 left
			a.moveWithinBounds(evalValue(line, 1, a));
			return true;
		case 42: // chase the hero until he is in reach
			if (a.isLocked || a.health <= 0) {
				return true;
			}
			a.clearWaypoints();
			if (Math.abs(a.offsetX - hero.offsetX) <= a.activeRange && Math.abs(a.offsetY - hero.offsetY) < 10) {
				return true;
			}
			a.waypoints.addElement(new int[] { hero.offsetX + (a.offsetX < hero.offsetX ? -16 : 16), hero.offsetY });
			return false;
		case 44: // pull (0) or push (1) actors of a type around a point ahead: type, ahead, down, step, dir, radius, axis
			a.setPushEffect(evalValue(line, 1, a), a.offsetX + a.mirrorIfLeft(evalValue(line, 2, a)),
					a.offsetY + evalValue(line, 3, a), evalValue(line, 4, a), evalValue(line, 5, a), evalValue(line, 6, a),
					evalValue(line, 7, a));
			return true;
		case 45: // carry the grabbed actor: frame, ahead, down, height, mode, clamp, facing
			if (a.carrier != null) {
				a.setCarry(evalValue(line, 1, a), evalValue(line, 2, a), evalValue(line, 3, a), evalValue(line, 4, a),
						evalValue(line, 5, a), evalValue(line, 6, a) != 0, evalValue(line, 7, a));
			}
			return true;
		case 46: // grab the nearest living enemy ahead within n pixels
			a.carrier = null;
			for (int i = 1; i < actors.size(); i++) {
				Actor other = (Actor) actors.elementAt(i);
				int ahead = a.mirrorIfLeft(other.offsetX - a.offsetX);
				if (other != a && other.actorType == 1 && isActive(other) && ahead >= 0 && ahead <= evalValue(line, 1, a)
						&& Math.abs(other.offsetY - a.offsetY) <= 10) {
					a.carrier = other;
				}
			}
			return true;
		case 47: // launch: power, rising ticks, path x, path y
			a.setRecoil(evalValue(line, 1, a), evalValue(line, 2, a), evalValue(line, 3, a), evalValue(line, 4, a));
			return true;
		case 48: // throw: actor row, unit, speed, ticks
			Actor thrown = new Actor(evalValue(line, 1, a));
			placeActor(thrown, a.offsetX + a.mirrorIfLeft(10), a.offsetY);
			thrown.mirrored = a.mirrored;
			thrown.mode = (byte) (a.roleId == 0 ? 1 : 0);
			thrown.startAction(0, 0, evalValue(line, 2, a), false, false, 0, 0, 0, 0);
			thrown.isSpawned = false;
			thrown.bounceSpeed = a.mirrorIfLeft(evalValue(line, 3, a));
			thrown.attackTimer = evalValue(line, 4, a);
			actors.addElement(thrown);
			return true;
		case 49: // an actor in the air falls: 1 only when idle
			a.interrupt(evalValue(line, 1, a) != 0);
			return true;
		case 43: // cool down n ticks
			a.cooldownTimer = a.cooldownMax = evalValue(line, 1, a);
			return true;
		case 50: // open the shop with the items joined by '+'
			buyItems.removeAllElements();
			menuItems.removeAllElements();
			String[] ids = split(extractArg(line, 1), '+');
			for (int i = 0; i < ids.length; i++) {
				Equipment item = new Equipment(parseInt(ids[i]));
				buyItems.addElement(item);
				menuItems.addElement(item);
			}
			MenuPanel.push(new MenuPanel("shop", "shop", 1, 1));
			return true;
		case 60: // offer a quest
			int quest = evalValue(line, 1, a);
			if (Quest.getState(quest) == 0) {
				Quest.accept(quest);
			}
			return true;
		case 61: // pay a finished quest
			quest = evalValue(line, 1, a);
			if (Quest.claimReward(quest) == 0) {
				Quest.abandon(quest);
			}
			return true;
		case 70: // back to the title
			showTitle();
			return false;
		case 80: // show page n of the current panel
			Actor page = MenuPanel.getCurrent().script;
			page.action = (byte) evalValue(line, 1, a);
			page.setFrame(page.action);
			return true;
		case 81: // move the current panel's focus by d within widgets first..last; 0 takes the first
			panel = MenuPanel.getCurrent();
			int first = evalValue(line, 1, a);
			int last = evalValue(line, 2, a);
			int delta = evalValue(line, 3, a);
			int focus = panel.lastSelected + delta;
			if (delta == 0 || panel.lastSelected < first || panel.lastSelected > last) {
				focus = first;
			}
			if (focus > last) {
				focus = first;
			} else if (focus < first) {
				focus = last;
			}
			panel.selectItem(focus);
			return true;
		case 82: // make widget i the active item (-1: none)
			MenuPanel.getCurrent().setActiveItem(evalValue(line, 1, a));
			return true;
		case 83: // move a grid's cursor (0 up, 1 down, 2 left, 3 right) or step a list's
			int d = evalValue(line, 1, a);
			if (panel.kind == 2) {
				panel.moveCursor(d);
			} else if (panel.lines != null && panel.lines.length > 0) {
				panel.scrollTo((panel.cursorIndex + (d == 0 ? panel.lines.length - 1 : 1)) % panel.lines.length);
			}
			return true;
		case 84: // close the top panel
			MenuPanel.removePanel(MenuPanel.currentIndex);
			return true;
		case 85: // open a panel: script, image
			MenuPanel.push(new MenuPanel(extractArg(line, 1), extractArg(line, 2), 1, 1));
			return true;
		case 86: // label widget i with text: show, mode; the item is the one under the cursor
			if (panel.gridItems == buyItems && !outOfRange(panel.cursorIndex, buyItems)) {
				MenuPanel.itemView = (Equipment) buyItems.elementAt(panel.cursorIndex);
			}
			MenuPanel.updateItemLabel(evalValue(line, 1, a), extractArg(line, 2), -1, -1, evalValue(line, 3, a) != 0,
					panel.cursorIndex, evalValue(line, 4, a));
			return true;
		case 87: // the cursor's frames, joined by '+'
			String[] frames = split(extractArg(line, 1), '+');
			MenuPanel.cursorFrames = new int[frames.length];
			for (int i = 0; i < frames.length; i++) {
				MenuPanel.cursorFrames[i] = parseInt(frames[i]);
			}
			return true;
		case 90: // use or put on the bag item under the cursor
			useBagItem(panel.cursorIndex);
			return true;
		case 91: // buy the item under the cursor
			buy(panel.cursorIndex);
			return true;
		case 92: // raise the selected skill with a skill point
			if (skillPoints > 0) {
				skillPoints--;
				skillLevels[MenuPanel.selectedLevel]++;
				MessageQueue.addMessage("技能提升!", 0x66FF66);
			}
			return true;
		case 93: // put the bag item under the cursor (0) or the selected skill (1) on the hotbar
			if (evalValue(line, 1, a) == 0) {
				if (!outOfRange(panel.cursorIndex, inventory)) {
					Equipment item = (Equipment) inventory.elementAt(panel.cursorIndex);
					Hotbar.assignItem(item.boundSlot >= 0 ? item.boundSlot : freeSlot(), item);
				}
			} else {
				int skill = MenuPanel.selectedLevel;
				Hotbar.assignSkill(slotBindings[skill] >= 0 ? slotBindings[skill] : freeSlot(), new Skill(skill));
			}
			return true;
		case 94: // abandon the quest under the cursor
			if (!outOfRange(panel.cursorIndex, Quest.activeQuests)) {
				Quest.abandon(((int[]) Quest.activeQuests.elementAt(panel.cursorIndex))[0]);
			}
			return true;
		case 95: // save to slot k
			save(evalValue(line, 1, a));
			return true;
		case 96: // load slot k
			load(evalValue(line, 1, a));
			return true;
		case 97: // music on or off
			toggleMusic();
			return true;
		case 98: // quit
			XMidlet.quit();
			return false;
		case 99: // open a page in the phone's browser
			XMidlet.openUrl(extractArg(line, 1));
			return true;
		case 117: // set a switch: name, value
			setSwitch(extractArg(line, 1), evalValue(line, 2, a));
			return true;
		case 118: // set a value: name, expression
			setValue(extractArg(line, 1), evalValue(line, 2, a));
			return true;
		case 120: // gold
			gold += evalValue(line, 1, a);
			return true;
		case 130: // hostile or not
			a.isHostile = evalValue(line, 1, a) != 0;
			return true;
		}
		return true;
	}

	private static int freeSlot() {
		for (int i = 0; i < Hotbar.slots.length; i++) {
			if (Hotbar.slots[i] == null) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Equipment is put on at its grade; anything else is used unless a status forbids items. The
	 * bag is itself a panel, which takes control away in game mode 2, so canUseItem would refuse.
	 */
	static void useBagItem(int index) {
		if (outOfRange(index, inventory)) {
			return;
		}
		Equipment item = (Equipment) inventory.elementAt(index);
		if (item.isWearable()) {
			inventory.removeElementAt(index);
			item.refreshStats();
			Equipment.applyToPlayer(heroes[0], item);
			MessageQueue.addMessage("装备 " + item.name, 0x66FF66);
		} else if (!heroes[0].itemsForbidden()) {
			Equipment.applyToPlayer(heroes[0], item);
			Equipment.useCharge(index);
		}
	}

	/**
	 * The price is the item table's number column 27.
	 */
	static void buy(int index) {
		if (outOfRange(index, buyItems)) {
			return;
		}
		Equipment item = (Equipment) buyItems.elementAt(index);
		int price = Equipment.dataTable.getInt(item.id, 27);
		if (gold < price) {
			Message.show("金钱不足!");
		} else if (Equipment.isInventoryFull()) {
			Message.show("空间已满");
		} else {
			gold -= price;
			Equipment.addItem(item.id);
			MessageQueue.addMessage("购买 " + item.name, 0xFFFF00);
		}
	}

	/**
	 * The first three characters of a line as a number.
	 */
	static int parseCode(String line) {
		return parseInt(line.length() > 3 ? line.substring(0, 3) : line);
	}

	/**
	 * Argument n, counted from 1, of the comma-separated list after the three-character code;
	 * null when the line has fewer.
	 */
	static String extractArg(String line, int n) {
		if (line.length() <= 3) {
			return null;
		}
		String[] args = split(line.substring(3), ',');
		return n >= 1 && n <= args.length ? args[n - 1].trim() : null;
	}

	/**
	 * Argument n as a sum of terms joined by '+' and '-'. A term is a number, a hero number (hp mp
	 * maxhp maxmp atk def level exp gold sp), the menu's focused widget "sel", cursor "cur" and
	 * page "page", "music" 1 while music is on, "quests" for the active quests, "nextN" for the first
	 * quest of chapter N not yet finished (-1 none), "#name" for a count, "?saveN4k" for save slot
	 * k's summary, or a switch or value name.
	 */
	static int evalValue(String line, int n, Actor actor) {
		String expr = extractArg(line, n);
		if (expr == null) {
			return 0;
		}
		int sum = 0;
		int sign = 1;
		int start = 0;
		for (int i = 0; i <= expr.length(); i++) {
			if (i == expr.length() || (i > start && (expr.charAt(i) == '+' || expr.charAt(i) == '-'))) {
				sum += sign * term(expr.substring(start, i).trim(), actor);
				if (i < expr.length()) {
					sign = expr.charAt(i) == '-' ? -1 : 1;
				}
				start = i + 1;
			}
		}
		return sum;
	}

	private static int term(String t, Actor actor) {
		int number = parseInt(t);
		if (number != 9898998) {
			return number;
		}
		if (actor != null && actor.scene != null) {
			if (t.equals("sel")) {
				return actor.scene.lastSelected;
			}
			if (t.equals("cur")) {
				return actor.scene.cursorIndex;
			}
		}
		if (t.equals("page") && actor != null) {
			return actor.action;
		}
		if (t.equals("music")) {
			return musicOn ? 1 : 0;
		}
		if (t.equals("quests")) {
			return Quest.activeQuests.size();
		}
		Actor hero = heroes[0];
		if (hero != null) {
			String[] names = { "hp", "mp", "maxhp", "maxmp", "atk", "def", "level", "exp" };
			int[] stats = { hero.health, hero.mana, hero.maxHealth, hero.maxMana, hero.getAttackPower(),
					hero.defense, hero.tier, hero.exp };
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(t)) {
					return stats[i];
				}
			}
		}
		if (t.equals("gold")) {
			return gold;
		}
		if (t.equals("sp")) {
			return skillPoints;
		}
		if (t.startsWith("#")) {
			return getCount(t.substring(1));
		}
		if (t.startsWith("next") && parseInt(t.substring(4)) != 9898998) {
			return Quest.firstPendingInChapter(parseInt(t.substring(4)));
		}
		if (t.length() >= 8 && t.substring(1, 7).equals("saveN4")) {
			return saveSummary(parseInt(t.substring(7)));
		}
		return getValue(t);
	}

	/**
	 * Where the comparison of a condition such as "gold>=10" starts, or -1 for no condition.
	 */
	static int conditionIndex(String label) {
		for (int i = 0; label != null && i < label.length(); i++) {
			if ("<>=!".indexOf(label.charAt(i)) != -1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Argument 1 of the line as a comparison (= != < > <= >=) of two sums.
	 */
	static boolean testCondition(String line, Actor actor) {
		String cond = extractArg(line, 1);
		int at = conditionIndex(cond);
		if (at == -1) {
			return evalValue(line, 1, actor) != 0;
		}
		int end = at + 1;
		if (end < cond.length() && cond.charAt(end) == '=') {
			end++;
		}
		String op = cond.substring(at, end);
		int left = evalValue("000" + cond.substring(0, at), 1, actor);
		int right = evalValue("000" + cond.substring(end), 1, actor);
		if (op.equals("=") || op.equals("==")) {
			return left == right;
		} else if (op.equals("!=")) {
			return left != right;
		} else if (op.equals("<")) {
			return left < right;
		} else if (op.equals(">")) {
			return left > right;
		} else if (op.equals("<=")) {
			return left <= right;
		}
		return left >= right;
	}

	/**
	 * A switch is a value that is 0 or 1.
	 */
	static void setSwitch(String name, int on) {
		setValue(name, on != 0 ? 1 : 0);
	}

	static void setValue(String name, int value) {
		values.put(name, new Integer(value));
	}

	static int getValue(String name) {
		Integer v = (Integer) values.get(name);
		return v == null ? 0 : v.intValue();
	}

	static void setCount(String name, int value) {
		counts.put(name, new Integer(value));
	}

	static int getCount(String name) {
		Integer v = (Integer) counts.get(name);
		return v == null ? 0 : v.intValue();
	}

	// ---------------------------------------------------------------- save and load

	/**
	 * The record store of save slot k.
	 */
	private static String storeName(int slot) {
		return "save" + slot;
	}

	/**
	 * hero level in the high byte, map in the low byte; 0 for an empty slot.
	 */
	static int saveSummary(int slot) {
		byte[] data = readRecord(slot);
		if (data == null) {
			return 0;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			return in.readInt();
		} catch (Exception e) {
			return 0;
		}
	}

	private static byte[] readRecord(int slot) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName(slot), false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	static void save(int slot) {
		Actor hero = heroes[0];
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt((hero.tier & 0xFF) << 8 | (mapIndex & 0xFF));
			out.writeInt(mapIndex);
			int[] stats = heroStats(hero, null);
			for (int i = 0; i < stats.length; i++) {
				out.writeInt(stats[i]);
			}
			out.writeInt(gold);
			out.writeInt(skillPoints);
			out.writeInt(activeSetId);
			for (int i = 0; i < skillLevels.length; i++) {
				out.writeInt(skillLevels[i]);
			}
			out.writeInt(inventory.size());
			for (int i = 0; i < inventory.size(); i++) {
				writeItem(out, (Equipment) inventory.elementAt(i));
			}
			for (int i = 0; i < equipped.length; i++) {
				out.writeBoolean(equipped[i] != null);
				if (equipped[i] != null) {
					writeItem(out, equipped[i]);
				}
			}
			for (int i = 0; i < Hotbar.slots.length; i++) {
				Hotbar h = Hotbar.slots[i];
				out.writeInt(h == null ? -1 : h.kind);
				out.writeInt(h == null ? 0 : h.kind == 0 ? inventory.indexOf(h.item) : h.skill.skillId);
			}
			out.writeInt(Quest.activeQuests.size());
			for (int i = 0; i < Quest.activeQuests.size(); i++) {
				out.writeInt(((int[]) Quest.activeQuests.elementAt(i))[0]);
			}
			writeTable(out, values);
			writeTable(out, counts);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(storeName(slot), true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			Message.show("保存成功");
		} catch (Exception e) {
			Message.show("保存失败");
		}
	}

	/**
	 * The hero's saved numbers; with values given, they are put back first.
	 */
	private static int[] heroStats(Actor h, int[] v) {
		if (v != null) {
			h.offsetX = v[0];
			h.offsetY = v[1];
			h.health = v[2];
			h.maxHealth = v[3];
			h.mana = v[4];
			h.maxMana = v[5];
			h.attack = v[6];
			h.defense = v[7];
			h.speed = v[8];
			h.evasion = v[9];
			h.accuracy = v[10];
			h.blockChance = v[11];
			h.vitality = v[12];
			h.baseVitality = v[12];
			h.tier = v[13];
			h.exp = v[14];
		}
		return new int[] { h.offsetX, h.offsetY, h.health, h.maxHealth, h.mana, h.maxMana, h.attack, h.defense,
				h.speed, h.evasion, h.accuracy, h.blockChance, h.baseVitality, h.tier, h.exp };
	}

	private static void writeItem(DataOutputStream out, Equipment item) throws Exception {
		out.writeInt(item.id);
		out.writeInt(item.stackCount);
		out.writeInt(item.tierIndex);
	}

	private static Equipment readItem(DataInputStream in) throws Exception {
		Equipment item = new Equipment(in.readInt());
		item.stackCount = in.readInt();
		item.tierIndex = in.readInt();
		item.refreshStats();
		return item;
	}

	private static void writeTable(DataOutputStream out, Hashtable table) throws Exception {
		out.writeInt(table.size());
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			out.writeUTF(key);
			out.writeInt(((Integer) table.get(key)).intValue());
		}
	}

	private static void readTable(DataInputStream in, Hashtable table) throws Exception {
		table.clear();
		for (int n = in.readInt(); n > 0; n--) {
			table.put(in.readUTF(), new Integer(in.readInt()));
		}
	}

	/**
	 * Restores slot k; an empty slot says so and changes nothing.
	 */
	static void load(int slot) {
		byte[] data = readRecord(slot);
		if (data == null) {
			Message.show("没有进度");
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readInt();
			int map = in.readInt();
			int[] stats = new int[15];
			for (int i = 0; i < stats.length; i++) {
				stats[i] = in.readInt();
			}
			MenuPanel.removePanel(-1);
			Dialog.stack.removeAllElements();
			heroes[0] = new Actor(0);
			heroStats(heroes[0], stats);
			gold = in.readInt();
			skillPoints = in.readInt();
			activeSetId = in.readInt();
			for (int i = 0; i < skillLevels.length; i++) {
				skillLevels[i] = in.readInt();
				cooldowns[i] = 0;
				slotBindings[i] = -1;
			}
			inventory.removeAllElements();
			for (int n = in.readInt(); n > 0; n--) {
				inventory.addElement(readItem(in));
			}
			for (int i = 0; i < equipped.length; i++) {
				equipped[i] = in.readBoolean() ? readItem(in) : null;
			}
			Hotbar.clearAll();
			for (int i = 0; i < Hotbar.slots.length; i++) {
				int kind = in.readInt();
				int id = in.readInt();
				if (kind == 0 && id >= 0) {
					Hotbar.assignItem(i, (Equipment) inventory.elementAt(id));
				} else if (kind == 1) {
					Hotbar.assignSkill(i, new Skill(id));
				}
			}
			Quest.activeQuests.removeAllElements();
			for (int n = in.readInt(); n > 0; n--) {
				Quest.activeQuests.addElement(new int[] { in.readInt() });
			}
			readTable(in, values);
			readTable(in, counts);
			showGameOver = true;
			loadMap(map, stats[0], stats[1]);
			state = STATE_FIELD;
		} catch (Exception e) {
			Message.show("读取失败");
		}
	}

	// ---------------------------------------------------------------- resources and helpers

	static byte[] loadBytes(String path) {
		try {
			InputStream in = Game.class.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A UTF-8 text resource without carriage returns; "" when it is missing.
	 */
	static String readText(String path) {
		byte[] b = loadBytes(path);
		if (b == null) {
			return "";
		}
		try {
			return removeChar(new String(b, "UTF-8"), '\r');
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A script file's lines, empty lines and those starting with '#' left out.
	 */
	static String[] readScript(String path) {
		String[] lines = split(readText(path), '\n');
		Vector kept = new Vector();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() >= 3 && !lines[i].startsWith("#")) {
				kept.addElement(lines[i].trim());
			}
		}
		String[] result = new String[kept.size()];
		kept.copyInto(result);
		return result;
	}

	static String[] split(String s, char ch) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = s.indexOf(ch); i != -1; i = s.indexOf(ch, start)) {
			parts.addElement(s.substring(start, i));
			start = i + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * An unreadable number gives 9898998.
	 */
	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 9898998;
		}
	}

	static boolean outOfRange(int index, Vector v) {
		return v == null || index < 0 || index >= v.size();
	}

	static boolean outOfRange(int index, Object[] a) {
		return a == null || index < 0 || index >= a.length;
	}

	static boolean outOfRange(int index, int[] a) {
		return a == null || index < 0 || index >= a.length;
	}

	static boolean outOfRange(int index, byte[] a) {
		return a == null || index < 0 || index >= a.length;
	}

	/**
	 * A whole number from min up to, not including, max.
	 */
	static int randomRange(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + (random.nextInt() & 0x7FFFFFFF) % (max - min);
	}

	/**
	 * p percent of a.
	 */
	static int percent(int a, int p) {
		return a * p / 100;
	}
}
