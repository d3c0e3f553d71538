/*
 * Runs short-lived animated sprites whose motion depends on type: spreading particles, a drift
 * that turns into a homing shot at the first hero, rising numbers, dropped loot that bounces and
 * can be picked up, hero-following and horizontal sliding. spawn builds the effects and hands them
 * to Game.addEffect. setMode resets the animation and draws random motion for the type. Each tick,
 * countDown steps the frames and clampFrame decides whether to loop or set finished, while
 * updateAndDraw moves the effect and draws it relative to the camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effect extends AnimatedSprite{//特效类
	int posX;
	int posY;
	int skin;
	/**
	 * Ticks left for types 0 and 1; clampFrame keeps looping their animation while this is
	 * positive.
	 */
	int lifeCount;
	String imagePath;
	int mode, velX, velY;
	int bounceOffset,bounceStep=20,bounceCount=5,bounceTick;
	boolean landed;
	/**
	 * While positive, countDown hides the effect and counts down instead of animating.
	 */
	int delayTicks;
	/**
	 * Extra passes through the animation before finished is set; at 0, the first pass ends the
	 * effect.
	 */
	int hits;
	boolean finished;
	boolean visible;
	byte type=-1;
	int stepX,stepY;//xy坐标步入量
	int dirX, dirY, phase;//动起来的方向，相位
	public Effect(String path,int loadFlag){
		imagePath=path;
		loadImages(imagePath+".png", imagePath+".act",loadFlag);
	}
	/**
	 * type must be set before this call, because the motion chosen below is read from it.
	 */
	public final void setMode(int mode){
		isEffect=1;
		finished=false;
		visible=true;
		frameIndex=0;
		this.mode=mode;
		switch (mode){
			// Mode -1 shows frame 0 when skin is 3 and frame 1 for any other value.
			case -1:if(skin==3)setFrame(0);else setFrame(1);break;
			default:setFrame(mode);
		}
		switch (type){
			case 0:
			case 1:
				stepX = Game.randomRange(7, 14);
				stepY = Game.randomRange(9, 15);
				break;
			case 2:
				stepX = 5;
				stepY = 5;
				if (Game.randomRange(0, 100) > 50) {
					dirX = -1;
				} else {
					dirX = 1;
				}
				if (Game.randomRange(0, 100) > 50) {
					dirY = -1;
				}else{
					dirY=1;
				}
				break;
			case 5:stepY = -5;break;//伤害数字
			case 6:
				velX=Game.randomRange(-4,4);
				velY=Game.randomRange(-4,4);
				break;
		}
	}
	/**
	 * On the tick delayTicks reaches 0 the effect becomes visible again, but frames only advance
	 * from the next call.
	 */
	public final void countDown(){
		if(delayTicks<=0){
			advance();
			lifeCount--;
			clampFrame();
		}else{
			visible=false;
			delayTicks--;
			if(delayTicks<=0){
				visible=true;
			}
		}
	}
	public final void clampFrame() {
		// Acts only once the frame index runs past the last frame. Types 2, 3, 4, 6 and 7 loop
		// here without ever finishing, and the default case holds the index at frameCount.
		if (frameIndex >= frameCount) {
			switch (type) {
				case 0:
				case 1:
					frameIndex = 0;
					if(lifeCount>0){
						return;
					}
					break;
				case 8:
					frameIndex = 0;
					break;
				case 9:
					// Rewinds to the third frame from the end, so the last three frames repeat.
					frameIndex = frameCount - 3;
					break;

				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
					frameIndex = 0;
					return;
				default:
					frameIndex = frameCount;
					break;
			}
			// With hits 2, the first pass end lowers it to 1, and the second lowers it to 0 and
			// sets finished.
			if (hits > 0) {
				hits--;
			}
			if (hits <= 0) {
				finished = true;
			}
		}
	}
	/**
	 * The type argument picks a preset and is not the same numbering as the type field; each
	 * branch sets position and type before calling setMode, because setMode reads type. Case 0
	 * creates five effects scattered within 20 pixels.
	 */
	public static void spawn(int type,int ex,int ey,int skin){
		Effect e=null;
		switch (type) {
			case 0:
				for (int i = 0; i < 5; i++) {
					e = new Effect("/sji", 0);
					e.posX = ex + Game.randomRange(-20, 20);
					e.posY = ey + Game.randomRange(-20, 20);
					e.skin=skin;
					e.setMode(0);
					e.speedB=1;
					Game.addEffect(e);
				}
				break;
			case 1:
				e = new Effect("/cz",0);
				e.posX = ex;
				e.posY = ey;
				e.type=5;
				e.setMode(1);
				e.speedB=1;
				Game.addEffect(e);
				break;
			case 2:
				e = new Effect("/cz",0);
				e.posX = ex;
				e.posY = ey-20;
				e.type=5;
				e.setMode(2);
				e.speedB=1;
				Game.addEffect(e);
				break;
			case 3:
				e = new Effect("/cz",0);
				e.posX = ex;
				e.posY = ey-50;
				e.type=5;
				e.setMode(0);
				e.speedB=1;
				Game.addEffect(e);
				break;
			case 4:
				e = new Effect("/sji",0);
				e.posX = ex;
				e.posY = ey;
				e.setMode(16);
				e.speedB=1;
				Game.addEffect(e);
				break;
			case 5:
				e = new Effect("/lizi",0);
				e.posX = ex;
				e.posY = ey;
				e.type=2;
				e.setMode(0);
				Game.addEffect(e);
				break;
			case 6:
				e = new Effect("/sji",0);
				e.posX = ex;
				e.posY = ey;
				e.skin=skin;
				e.setMode(-1);
				Game.addEffect(e);
				break;
			case 7:
				e=new Effect("/sji",0);
				e.posX=ex;
				e.posY=ey;
				e.skin=skin;
				e.setMode(0);
				e.speedB=1;
				Game.addEffect(e);
				break;
			case 8:
				e = new Effect("/lizi",0);
				e.posX = ex;
				e.posY = ey-5;
				e.setMode(3);
				e.speedB=1;
				Game.addEffect(e);
				break;
			case 9:
				e = new Effect("/lizi",0);
				e.posX = ex;
				e.posY = ey;
				e.speedB=1;
				e.setMode(1);
				Game.addEffect(e);
				break;
		}
	}
	public final void updateAndDraw(Graphics g){
		switch (type) {
			// Types 0 and 1 move by their random steps every frame, mirrored on x.
			case 0 : posX += stepX;posY += stepY; break;//粒子型特效
			case 1 : posX -= stepX;posY += stepY; break;//粒子型特效
			case 2:
				posX += stepX * dirX;
				phase += stepX;
				posY+= stepY* dirY;//漂流特效
				// With step 5, phase passes 20 on the fifth frame; type 2 then reverses x and
				// becomes type 3, which drifts five more frames before homing as type 4.
				if (phase > 20){
					if(dirX==1){
						dirX=-1;
					}else{
						dirX=1;
					}
					phase= 0;
					type=3;
				}
				break;
			case 3:
				posX += stepX * dirX;
				phase += stepX;
				posY += stepY* dirY;//漂流特效
				if (phase > 20){
					phase= 0;
					type=4;
				}
				break;
			case 4:
				// Both steps grow by 1 each frame, so the shot speeds up; an axis stops moving
				// when it is within 10 pixels of the target.
				stepX++;stepY++;//追踪特效并检测打中主角没有
				if (Math.abs(posX - Game.heroes[0].offsetX) > 10){
					if (posX > Game.heroes[0].offsetX){
						posX -= stepX;
					}else{
						posX += stepY;
					}
				}
				if (Math.abs(posY - (Game.heroes[0].offsetY + Game.heroes[0].altitude - Game.heroes[0].hitboxHeight / 2)) > 10){
					if (posY > Game.heroes[0].offsetY + Game.heroes[0].altitude){
						posY -= stepX;
					}else{
						posY += stepY;
					}
				}
				// The 10x10 shot box is tested against the hero box widened by 10; a hit adds to
				// Game.hitCount, spawns a spark at a random height on the hero, and returns
				// without drawing.
				if (Game.rectsOverlap(posX, posY, 10, 10, Game.heroes[0].offsetX,
						Game.heroes[0].offsetY + Game.heroes[0].altitude - Game.heroes[0].hitboxHeight, Game.heroes[0].hitboxWidth + 10,
						Game.heroes[0].hitboxHeight + 10)){
					Game.hitCount++;
					Game.playSound(2);
					Effect e = new Effect("/lizi", 0);
					e.posX = Game.heroes[0].offsetX + 10;
					e.posY = Game.heroes[0].offsetY + Game.heroes[0].altitude - Game.heroes[0].hitboxHeight +
							Game.randomRange(0, Game.heroes[0].hitboxHeight);
					e.speedB = 1;
					e.setMode(1);
					Game.addEffect(e);
					finished =true;
					return;
				}
				break;
			case 5:
				// Halving applies only to a positive step; the -5 set by setMode makes the number
				// rise 5 pixels a frame.
				posY+=stepY;//伤害数字的移动代码
				if (stepY > 0) {
					stepY /= 2;
				}
				break;
			case 6:
				if(!landed){
					posX+=velX;
					posY+=velY;
					// Each velocity component is reversed when Game.isBlocked returns false for
					// that direction, using directions 2 and 3 for x and 0 and 1 for y.
					if(velX>0){
						if(!Game.isBlocked(posX,posY,Math.abs(velX),2)){
							velX=-velX;
						}
					}else{
						if(!Game.isBlocked(posX,posY,Math.abs(velX),3)){
							velX=Math.abs(velX);
						}
					}
					if(velY>0){
						if(!Game.isBlocked(posX,posY,Math.abs(velY),0)){
							velY=-velY;
						}
					}else{
						if(!Game.isBlocked(posX,posY,Math.abs(velY),1)){
							velY=Math.abs(velY);
						}
					}
					// The arc: bounceOffset goes -20, -30, -35, -37 while the step halves, then
					// -36, -34, -30, -22, -6 while the step doubles, and on the tenth frame
					// reaches +26, which lands it.
					bounceTick++;
					if(bounceTick<bounceCount){
						bounceOffset-=bounceStep;
						if(bounceStep>=2){bounceStep/=2;}
					}else{
						bounceOffset+=bounceStep;
						bounceStep*=2;
					}
				}
				if(bounceOffset>=0){
					bounceOffset=0;landed=true;
					// Camera offsets are added so the item and the hero point, 10 pixels above the
					// hero's feet, are compared in screen space.
					int tx=posX+Game.cameraX;
					int ty=posY+Game.cameraY;
					int px=Game.heroes[0].offsetX+Game.cameraX;
					int py=Game.heroes[0].offsetY+Game.heroes[0].altitude+Game.cameraY-10;
					// 靠近主角时向主角移动
					if(Math.abs(px-tx)<50&&Math.abs(py-ty)<50){
						boolean canApproach=false;
						// Items with mode 0 or higher wait while the bag is full, and the notice
						// is only queued when no message is showing, so it is not repeated each
						// frame.
						if(mode>=0&& Equipment.isInventoryFull()){
							if(Message.messages.size()==0){
								Message.enqueue(new Message("空间已满", 10,-1));
							}
						}else{
							canApproach=true;
						}
						if(canApproach){
							if (tx < px - 2) {
								posX+=2;
							}
							if (tx > px + 2) {
								posX-=2;
							}
							if (ty < py - 2) {
								posY+=2;
							}
							if (ty > py + 2) {
								posY-=2;
							}
						}



					}
					// An item stays on the ground while the bag is full.
					if ((mode < 0 || !Equipment.isInventoryFull()) && Game.rectsOverlap(tx,ty,16,16,px,py,16,16)) {
						if(mode>=0) {
							if(!Equipment.isInventoryFull()) {
								Equipment.addItem(mode);
								// The name colour comes from Game.lineColors at index 5 plus
								// column 26 of the item row; an index out of range gives 0.
								int colorIndex = 5 + Equipment.dataTable.getInt(mode, 26);
								int color = 0;
								if (colorIndex >= 0 && colorIndex < Game.lineColors.length) {
									color = Game.lineColors[colorIndex];
								}
								MessageQueue.addMessage("获得 [" + Equipment.dataTable.getString(0, mode) + "]", color);
							}
						} else {
							// A negative mode holds a gold amount, so mode -30 gives 30 gold.
							Game.gold += Math.abs(mode);
							Message.show("获得金钱 " + Math.abs(mode));
						}
						// Resetting type stops the pickup from running again; the return skips
						// drawing on this frame.
						this.type=-1;
						Game.spawnNumber(1, posX, posY-5, 0,3,2);
						return;
					}
				}
				break;
			case 8:
				posX=Game.heroes[0].offsetX;
				posY=Game.heroes[0].offsetY;
				break;
			case 9:
				posX+=velX;break;
			case 10:posX-=velX;break;
		}
		if (visible) {
			if(type==6){
				int index=0;
				// Items draw their equipment icon, and gold draws frame 5; an index outside rects
				// falls back to frame 0.
				if(mode>=0) {
					index=new Equipment(mode).icon;
				}else{
					index=5;
				}
				if(index<0||index>=rects.length)index=0;
				// In the air, the last drawFrame argument is Game.animTick % 8; once landed it is
				// 0.
				if(bounceOffset>=0){
					drawFrame(g, posX + Game.cameraX - 8, posY + Game.cameraY + bounceOffset-16, index, 0);
				}else{
					drawFrame(g, posX + Game.cameraX - 8, posY + Game.cameraY + bounceOffset - 16, index, Game.animTick % 8);
				}
			}else{
				drawCurrent(g, posX + Game.cameraX, posY + Game.cameraY+bounceOffset);
			}
		}
	}
}
