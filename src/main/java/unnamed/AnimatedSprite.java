/*
 * Holds one sprite sheet and its frame data, and composes, animates and measures frames built from
 * rectangular image parts. loadImages fetches the image and a SpriteData from Game.cache, and
 * setSource takes its boxes, frames and sequences: a sequence lists frame numbers, a frame lists
 * parts, and each part names a box in rects plus an offset and a flip flag. setFrame picks a
 * sequence, advance or advanceWithHold move frameIndex on each tick, and drawCurrent or
 * drawFrameParts draws curFrame, optionally reflecting or swapping every part by a mode.
 * getBoxRect and getHitRect read per-frame rectangles, mirroring them when mirrored is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {

	Image image;

	Rect[] rects;

	Sprite[] frameSets;

	Sequence[] sequences;

	byte frameDelay;

	byte isEffect;

	byte speedB;

	/**
	 * Counts ticks between frame steps. Starting at 2 lets a delay of 3 step on the very first
	 * tick, since 2 becomes 3.
	 */
	byte tickCounter = 2;

	byte holdDelay;

	int holdCount;

	byte scriptEntry;

	byte mirrored;

	String[] scriptLines;

	/**
	 * When nonzero, replaces the mode passed to drawFrameParts for every part.
	 */
	int forcedMode;

	int seqIndex;

	int frameIndex;

	int frameCount;

	int curFrame;

	int roleId;

	/**
	 * -1 means no pinned frame; any other value overrides frameIndex in setFrame, advance and
	 * advanceWithHold.
	 */
	int fixedIndex = -1;

	/**
	 * Index that frameIndex wraps back to once a sequence runs past its end.
	 */
	int resetFrame;

	int actorType;

	int anchorY;

	int offsetX;

	int offsetY;

	int cellWidth;

	int scriptLine;

	int cursorB;

	int cursorC;

	int cursorD;

	int scriptStarted;

	int elapsed;

	int animState;

	int drawX;

	int drawY;

	int lastX;

	int lastY;

	/**
	 * Position used by drawSequenceStep. It is shared by all sequences and is not reset when the
	 * sequence index changes.
	 */
	int seqCursor;

	int spareA;

	int spareB;

	int spareC;

	int spareD;

	int spareE;

	/**
	 * Row is the drawing mode, column a part's own flip flag, entry the combined flag returned by
	 * rotate. Example: mode 2 on flag 1 gives 3.
	 */
	public static final byte[][] ROTATIONS = {
			{ 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 1, 0, 3, 2, 6, 7, 4, 5 },
			{ 2, 3, 0, 1, 5, 4, 7, 6 },
			{ 3, 2, 1, 0, 7, 6, 5, 4 },
			{ 4, 5, 6, 7, 0, 1, 2, 3 },
			{ 5, 4, 7, 6, 2, 3, 0, 1 },
			{ 6, 7, 4, 5, 1, 0, 3, 2 },
			{ 7, 6, 5, 4, 3, 2, 1, 0 } };

	boolean paused;

	public AnimatedSprite() {
	}

	public AnimatedSprite(String pngName, String actName, int loadFlag) {
		loadImages(pngName, actName, loadFlag);
	}

	/**
	 * Both names get "/sprite" prepended. If the data lookup returns null, sequences stays unset,
	 * and advance and clampFrame, which read it without a check, must not run. The delay is reset
	 * to 1, so each tick steps one frame.
	 */
	public final void loadImages(String pngName, String actName, int loadFlag) {
		String pngPath = new StringBuffer().append("/sprite").append(pngName)
				.toString();
		String actPath = new StringBuffer().append("/sprite").append(actName)
				.toString();

		this.image = Game.cache.loadImage(pngPath, loadFlag);

		SpriteData data;
		if ((data = Game.cache.loadData(actPath, loadFlag)) != null)
			setSource(data);

		setDelay(1);
	}

	public final void setDelay(int delay) {
		this.frameDelay = (byte) delay;
	}

	public final void playWithMode(int index, int mode) {
		setFrame(index);
		this.forcedMode = mode;
	}

	/**
	 * Does nothing while sequences is null. An invalid sequence index falls back to 0, and
	 * frameIndex is kept across a sequence change unless it is pinned or past the new sequence's
	 * end, in which case it becomes 0.
	 */
	public final void setFrame(int idx) {
		if (this.sequences == null) {
			return;
		}

		if (idx < 0 || idx >= this.sequences.length)
			idx = 0;
		this.seqIndex = idx;

		if (this.fixedIndex != -1) {
			this.frameIndex = this.fixedIndex;
		}

		if (this.frameIndex < 0
				|| this.frameIndex >= this.sequences[this.seqIndex].frames.length) {
			this.frameIndex = 0;
		}

		this.curFrame = this.sequences[this.seqIndex].frames[this.frameIndex];
		this.frameCount = this.sequences[this.seqIndex].frames.length;
	}

	public final void setSource(SpriteData data) {
		this.rects = data.boxes;
		this.frameSets = data.frames;
		this.sequences = data.sequences;
	}

	public final int frameCount(int sequenceIndex) {
		if (this.sequences == null || sequenceIndex >= this.sequences.length)
			return 0;
		return this.sequences[sequenceIndex].frames.length;
	}

	public final int frameAt(int seqIdx, int frameIdx) {
		if (this.sequences == null || seqIdx >= this.sequences.length)
			return 0;
		if (frameIdx >= this.sequences[seqIdx].frames.length)
			return 0;
		return this.sequences[seqIdx].frames[frameIdx];
	}

	/**
	 * Draws one frame per call at seqCursor, then moves the cursor and wraps it to 0 at the
	 * sequence's end.
	 */
	public final void drawSequenceStep(Graphics g, int x, int y, int seqIdx,
			int mode) {
		if (this.sequences == null || seqIdx >= this.sequences.length
				|| seqIdx < 0)
			return;

		drawFrameParts(g, x, y,
				frameAt(seqIdx, this.seqCursor), this.image, mode);
		this.seqCursor++;
		if (this.seqCursor >= this.sequences[seqIdx].frames.length)
			this.seqCursor = 0;
	}

	public final int drawFrameParts(Graphics g, int x, int y, int frameIndex,
			Image sourceImage, int mode) {
		if (frameIndex < 0 || frameIndex >= this.frameSets.length
				|| sourceImage == null) {
			return 0;
		} else {
			this.drawX = x;
			this.drawY = y;

			// Each part is {box id, x offset, y offset, flip flag}.
			int parts = this.frameSets[frameIndex].parts.length;
			for (int i = 0; i < parts; i++) {
				short boxId = this.frameSets[frameIndex].parts[i][0];

				int offsetX = this.frameSets[frameIndex].parts[i][1];
				int offsetY = this.frameSets[frameIndex].parts[i][2];

				int flipFlag = this.frameSets[frameIndex].parts[i][3];

				// Rect right and bottom hold a part's width and height. They are taken crosswise
				// when the flip flag swaps axes.
				short dw = this.rects[boxId].bottom; // 目标宽度
				short dh = this.rects[boxId].right; // 目标高度

				if (!Game.swapsAxes(flipFlag)) {
					dw = this.rects[boxId].right;
					dh = this.rects[boxId].bottom;
				}

				if (this.forcedMode != 0)
					mode = this.forcedMode;

				if (mode > 0) {
					// 局部部件旋转
					Point p0;
					p0 = transformPoint(offsetX, offsetY,
							rects[boxId], flipFlag, mode);
					offsetX = p0.x;
					offsetY = p0.y;

					// 整体旋转额外偏移
					if (mode > 0 && mode != 2) {
						Rect r = boundsOf(x, y, frameIndex);
						Point p1 = transformRect(r, mode);
						offsetX = p0.x + p1.x;
						offsetY = p0.y + p1.y;
					}
					// The part's flag is combined with the mode so the image itself is flipped to
					// match its moved offset.
					flipFlag = rotate(flipFlag, mode);

				}

				// Parts whose destination lies wholly off screen are skipped.
				if (Game.rectsOverlap(x + offsetX - 0, y + offsetY - 0,
						dw + 0, dh + 0, 0, 0,
						GameCanvas.screenWidth, GameCanvas.screenHeight))
					Game.drawRegion(g, sourceImage, rects[boxId].left,
							rects[boxId].top, rects[boxId].right,
							rects[boxId].bottom,
							x + offsetX, y + offsetY, flipFlag, true);
			}
			// Returns the frame drawn; 0 is also returned when the input was rejected.
			return frameIndex;
		}
	}

	/**
	 * 根据旋转模式，计算某个包围盒原点的位置偏移
	 */
	public static Point transformRect(Rect rect, int mode) {

		// Only the frame height (bottom) is used. Example: height 40 gives (0, -40) for modes 1
		// and 3, (20, -20) for 4 and 6, and (-20, -20) for 5 and 7.
		Point p = new Point();

		switch (mode) {
		case 0:
			break;
		case 1:
		case 3:
			p.y = -rect.bottom;
			break;
		case 4:
		case 6:
			p.x = rect.bottom / 2;
			p.y = -rect.bottom / 2;
			break;
		case 5:
		case 7:
			p.x = -rect.bottom / 2;
			p.y = -rect.bottom / 2;
			break;
		}
		return p;
	}

	public static Point transformPoint(int x, int y, Rect r, int existMode,
			int mode) {
		// A part whose own flag swaps axes has its width and height crosswise. Reflects or swaps a part's offset for a mode. Here ~v + 1 equals -v, and the part's
		// extent is subtracted so the far edge lands where the near one was. Example: y 5 with
		// extent 10 gives -15.
		int x1 = x;
		int y1 = y;

		switch (mode) {
		case 0:
			break;
		case 1:
			if (!Game.swapsAxes(existMode)) {
				x1 = x;
				y1 = ~y + 1 - r.bottom;
			} else {
				x1 = x;
				y1 = ~y + 1 - r.right;
			}
			break;
		case 2:
			if (!Game.swapsAxes(existMode)) {
				x1 = ~x + 1 - r.right;
				y1 = y;

			} else {
				x1 = ~x + 1 - r.bottom;
				y1 = y;
			}
			break;
		case 3:
			if (!Game.swapsAxes(existMode)) {
				x1 = ~x + 1 - r.right;
				y1 = ~y + 1 - r.bottom;
			} else {
				x1 = ~x + 1 - r.bottom;
				y1 = ~y + 1 - r.right;
			}
			break;
		case 4:
			// Mode 4 is a plain swap of x and y with no extent correction.
			x1 = y;
			y1 = x;

			break;
		case 5:
			x1 = ~y + 1;
			y1 = x;
			if (!Game.swapsAxes(existMode)) {
				x1 = ~y + 1 - r.bottom;
			} else {
				x1 = ~y + 1 - r.right;
			}
			break;
		case 6:
			x1 = y;
			y1 = ~x + 1;
			if (!Game.swapsAxes(existMode)) {
				y1 = ~x + 1 - r.right;
			} else {
				y1 = ~x + 1 - r.bottom;
			}
			break;
		case 7:
			if (!Game.swapsAxes(existMode)) {
				x1 = ~y + 1 - r.bottom;
				y1 = ~x + 1 - r.right;
			} else {
				x1 = ~y + 1 - r.right;
				y1 = ~x + 1 - r.bottom;
			}
			break;
		}

		Point p = new Point(x1, y1);
		return p;
	}

	/**
	 * The minimum starts at 0, so the box always includes the origin. Example: parts at (-10, -20)
	 * sized 30x40 and at (5, 0) sized 10x10 give min (-10, -20) and max (20, 20), so Rect(x-10,
	 * y-20, 30, 40). Sizes are read unswapped whatever a part's flag.
	 */
	public final Rect boundsOf(int x, int y, int frame) {
		int parts = this.frameSets[frame].parts.length;

		int minX = 0;
		int minY = 0;
		int maxX = -9999;
		int maxY = -9999;

		int offsetX = 0;
		int offsetY = 0;

		for (int i = 0; i < parts; i++) {
			short boxId = this.frameSets[frame].parts[i][0];
			offsetX = this.frameSets[frame].parts[i][1];
			offsetY = this.frameSets[frame].parts[i][2];

			minX = Math.min(offsetX, minX);
			minY = Math.min(offsetY, minY);
			maxX = Math.max(offsetX + rects[boxId].right, maxX);
			maxY = Math.max(offsetY + rects[boxId].bottom, maxY);
		}
		return new Rect(x + minX, y + minY, maxX - minX, maxY - minY);
	}

	public static int rotate(int existMode, int mode) {
		// An unflipped part takes the mode directly; otherwise the table combines the two.
		return existMode == 0 ? mode : ROTATIONS[mode][existMode];
	}

	/**
	 * Draws the widgets attached to curFrame at the given origin; a frame without items draws
	 * nothing.
	 */
	public final void drawChildren(Graphics g, int x, int y, Actor player) {
		if (this.frameSets == null || this.curFrame < 0
				|| this.curFrame >= this.frameSets.length)
			return;
		if (this.frameSets[this.curFrame].items == null)
			return;

		for (int i = 0; i < this.frameSets[this.curFrame].items.size(); i++) {
			WidgetSlot slot = (WidgetSlot) this.frameSets[this.curFrame].items
					.elementAt(i);
			slot.draw(g, x, y, player);
		}
	}

	public final int drawCurrent(Graphics g, int x, int y) {
		return drawFrameParts(g, x, y, this.curFrame, this.image,
				0);
	}

	public final void drawFrame(Graphics g, int x, int y, int imgIndex, int mode) {
		drawFrameClipped(g, x, y, imgIndex, mode, null);
	}

	/**
	 * Draws a single box from rects, not a composed frame. An index past the end falls back to box
	 * 0.
	 */
	public final void drawFrameClipped(Graphics g, int x, int y, int imgIndex,
			int mode, Rect clip) {
		if (imgIndex < 0 || this.image == null)
			return;
		if (imgIndex >= this.rects.length)
			imgIndex = 0;
		Game.drawRegionClipped(g, this.image, rects[imgIndex].left,
				rects[imgIndex].top, rects[imgIndex].right,
				rects[imgIndex].bottom, x, y, mode, clip);
	}

	/**
	 * Skipped while the game is paused or frozen. curFrame is read before the step, so it shows
	 * the frame chosen on the previous tick. Example: with delay 1 every call moves frameIndex by
	 * one.
	 */
	public final void advance() {
		if (Game.gamePaused || Game.freezeFrames > 0)
			return;

		this.frameCount = this.sequences[this.seqIndex].frames.length;

		if (this.frameIndex < this.frameCount) {
			this.curFrame = this.sequences[this.seqIndex].frames[this.frameIndex];
		}

		this.tickCounter++;
		if (this.tickCounter % this.frameDelay == 0) {
			this.frameIndex++;
			this.tickCounter = 0;
		}
		clampFrame();

		if (this.fixedIndex != -1) {
			this.frameIndex = this.fixedIndex;
		}
	}

	/**
	 * Steps every frameDelay + holdDelay ticks. While holdCount is positive, a due step only
	 * lowers it and the counter keeps running. Example: delay 2, hold 1, holdCount 2: the counter
	 * goes 2→3 (hold left 1), 6 (hold left 0), 9 (frameIndex steps). Only frameIndex changes;
	 * curFrame updates on the next setFrame.
	 */
	public final void advanceWithHold() {

		if (this.paused)
			return;
		this.tickCounter++;

		if (this.tickCounter % (this.frameDelay + this.holdDelay) == 0) {
			if (this.holdCount > 0) {
				this.holdCount--;
			} else {
				this.frameIndex++;
				this.tickCounter = 0;
			}
		}
		clampFrame();

		if (this.fixedIndex != -1)
			this.frameIndex = this.fixedIndex;
	}

	/**
	 * Example: four frames with resetFrame 0 loop back to 0; with resetFrame 9 it is lowered to 3
	 * and the last frame holds.
	 */
	public void clampFrame() {
		if (this.frameIndex >= this.sequences[this.seqIndex].frames.length) {
			if (this.resetFrame >= this.sequences[this.seqIndex].frames.length) {
				this.resetFrame = this.sequences[this.seqIndex].frames.length - 1;
			}
			this.frameIndex = this.resetFrame;
		}
	}

	/**
	 * Returns null if the frame is out of range or its box is absent or all zero. Unmirrored, it
	 * returns the stored Rect itself. Mirrored, it reflects it across x = 0: left 5 with width 20
	 * gives left -24.
	 */
	public final Rect getBoxRect(int frameIndex) {
		Rect bounds;
		if (this.frameSets != null
				&& frameIndex >= 0
				&& frameIndex < this.frameSets.length
				&& this.frameSets[frameIndex].boxRect != null
				&& (this.frameSets[frameIndex].boxRect.left
						+ this.frameSets[frameIndex].boxRect.top
						+ this.frameSets[frameIndex].boxRect.right + this.frameSets[frameIndex].boxRect.bottom) != 0) {
			bounds = null;
			if (this.mirrored == 0) {
				bounds = this.frameSets[frameIndex].boxRect;
			} else {
				short left = this.frameSets[frameIndex].boxRect.left;
				short top = this.frameSets[frameIndex].boxRect.top;
				short width = this.frameSets[frameIndex].boxRect.right;
				short height = this.frameSets[frameIndex].boxRect.bottom;

				bounds = new Rect(1 + (-left) - width, top,
						width, height);
			}
		} else {
			bounds = null;
		}
		return bounds;
	}

	/**
	 * Same rules as getBoxRect, applied to the frame's hitRect.
	 */
	public final Rect getHitRect(int frameIndex) {
		Rect bounds;
		if (this.frameSets != null
				&& frameIndex >= 0
				&& frameIndex < this.frameSets.length
				&& this.frameSets[frameIndex].hitRect != null
				&& (this.frameSets[frameIndex].hitRect.left
						+ this.frameSets[frameIndex].hitRect.top
						+ this.frameSets[frameIndex].hitRect.right + this.frameSets[frameIndex].hitRect.bottom) != 0) {
			bounds = null;
			if (this.mirrored == 0) {
				bounds = this.frameSets[frameIndex].hitRect;
			} else {
				short left = this.frameSets[frameIndex].hitRect.left;
				short top = this.frameSets[frameIndex].hitRect.top;
				short width = this.frameSets[frameIndex].hitRect.right;
				short height = this.frameSets[frameIndex].hitRect.bottom;

				bounds = new Rect(1 + (-left) - width, top,
						width, height);
			}
		} else {
			bounds = null;
		}
		return bounds;
	}

	public final Rect getCurrentBox() {
		return getBoxRect(this.curFrame);
	}

	public final Rect getCurrentHit() {
		return getHitRect(this.curFrame);
	}

	public final void incrementElapsed() {
		this.elapsed++;
	}

	public final void playFrom(int index) {
		playFromMode(index, false);
	}

	/**
	 * Does nothing until scriptLines is set.
	 */
	public final void playFromMode(int startAt, boolean toHeading) {
		if (this.scriptLines == null)
			return;
		this.scriptEntry = (byte) startAt;
		setPlayState(toHeading);
	}

	/**
	 * true always restarts the play state; false restarts it only when animState is not already 1,
	 * so a running play is left alone.
	 */
	public final void setPlayState(boolean state) {
		if (state) {
			this.animState = 1;
			this.elapsed = 0;
			this.scriptStarted = 0;
		} else {
			if (this.animState != 1) {
				this.animState = 1;
				this.elapsed = 0;
				this.scriptStarted = 0;
			}

		}
	}
}
