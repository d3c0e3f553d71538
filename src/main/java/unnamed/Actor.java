/*
 * Actor models one character or projectile on the map, and its int constructor fills stats, names,
 * script and images from a row of the shared DataTable, so loadData must run first. Each tick,
 * update() takes one of two paths. While an action started by startAction is live (isSpawned), it
 * tests that action's attack box against the hero or other actors and applies knockback; otherwise
 * it runs a state machine per actorType for idling, hurt bounces, slides, falls and death. Hits
 * pass from tryHitTarget or trySecondaryHit into the target's handleHit, which computes damage,
 * sets the hurt state and knockback, and may link attacker and target through carrier. clampFrame
 * decides what happens when a sequence runs out, and draw renders the shadow, trail and frame, and
 * in game mode 2 ticks status effects down.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Position comes from AnimatedSprite: offsetX/offsetY in world space and drawX/drawY for drawing.
 * It also supplies frame, sequence and animation fields. Every move in this class changes both
 * pairs together so they stay in step.
 */
public final class Actor extends AnimatedSprite {
    /**
     * The actor this one holds. While isLinked, update and setCarry place it at
     * carryOffsetX/carryOffsetY/carryHeight from this actor. handleHit sets attacker.carrier to
     * the hit actor on a flying hit, and reset and softReset drop it.
     */
    Actor carrier;
    /**
     * Shared by every actor. The int constructor reads ints from rows and names from strings[0..2]
     * indexed by roleId, so loadData must have been called before any such construction.
     */
    static DataTable dataTable;
    /**
     * The speakers' names, in the order actors were first made; MessageBox finds a title here.
     */
    static Vector titles = new Vector();
    MenuPanel scene;
    /**
     * Holds int[5] entries {offsetX, offsetY, altitude, frame, transform}. drawTrail adds one per
     * draw and removes the oldest once there are 3, so at most 3 are drawn and 2 carry over.
     */
    Vector trailPoints = new Vector();
    /**
     * int[2] {x, y} targets visited in order by advanceWaypoints. After the last one is reached
     * the list is emptied and waypointIndex goes back to 0.
     */
    Vector waypoints = new Vector();
    /**
     * Item objects. hasStatus and removeStatus match on statusId, the bonus getters match on kind,
     * and drawStatusEffects counts remaining down and drops an expired entry.
     */
    Vector statusEffects = new Vector();
    byte mode;
    int targetIndex = -1;
    /**
     * Reduced by takeDamage (floored at 0) and by damage-over-time effects. heal raises it, capped
     * at maxHealth.
     */
    int health;
    int maxHealth;
    int mana;
    int maxMana;
    int attack;
    int defense;
    int speed;
    int evasion;
    int accuracy;
    int blockChance;
    int tier;
    int spellPower;
    int attackTimer;
    /**
     * Horizontal speed that update adds to X on each tick for actorType 10. When a hostile
     * actorType 10 is hit, handleHit points it away from the attacker.
     */
    int bounceSpeed;
    /**
     * Vertical speed that update adds to Y on each tick for actorType 10.
     */
    int fallSpeed;
    int stunTime;
    int threat;
    byte healRate;
    byte manaRate;
    /**
     * Resting altitude. In states 0 and 1, update brings a higher altitude down to it by 4 per
     * tick. handleHit treats any other altitude as airborne.
     */
    byte restY;
    byte bodyHeight;
    int invulnTimer;
    /**
     * Damage taken recently. takeDamage adds to it, heal subtracts the healed amount (floored at
     * 0), and update drains it by damageMultiplier once comboCount reaches 6.
     */
    int recentDamage;
    byte comboCount;
    /**
     * takeDamage resets it to 1. Once comboCount sits at 6, update adds 10 on each tick and
     * subtracts the result from recentDamage. Example: recentDamage 50 drains by 11, 21, 31, going
     * to 39, 18, -13, and the drain stops once it is no longer positive.
     */
    int damageMultiplier = 1;
    static int spareCount;
    static int spareTimer;
    static int spareIndex;
    static int spareLimit;
    static int spareValue;
    int hitboxWidth = 16;
    int hitboxHeight = 50;
    int jumpCount;
    /**
     * Camp of the last hit taken. While this actor is staggered, canTarget refuses a further hit
     * whose camp matches it.
     */
    int lastAttackerCamp;
    int spawnY;
    int sightRange = 20;
    int patrolRange = 5;
    int chaseRange = 40;
    /**
     * Counts hits taken in handleHit. updateDeath clears it when a non-invincible actor recovers.
     */
    int hitCount;
    int exp;

    /**
     * State entered by enterState when a state 2 windup ends. handleHit copies it from the hit,
     * and clampFrame sets it to -1 whenever state is 0.
     */
    byte queuedState;
    /**
     * Drives the non-spawned branch of update for actorType 0 and 1. 0 shows frame 0 and 1 shows
     * frame 1, with knockback in both. 2 is a flashing windup, 3 is a pushback lasting idleFrames
     * ticks, and 4, 22 and 26 are bounces. 5 is a slide, 6 is death, 23 rises, 24 and 25 spin, and
     * 27 falls with doubling speed.
     */
    byte state;
    /**
     * Doubles as the movement step in getStep. applyKnockback temporarily replaces it with the
     * knockback amount around its canvas moves and restores it after.
     */
    int vitality;
    /**
     * Copy of vitality taken after construction scaling. An actorType 0 actor leaving state 1 gets
     * vitality reset to this.
     */
    int baseVitality;
    /**
     * Direction 0-3 in moveBy numbering for fighters. Types 3, 6, 7, 10 and other non-fighters
     * also use it directly as the frame to show.
     */
    byte action;
    byte defaultAction;
    /**
     * When not -1, clampFrame's default branch turns the actor into this actorType with
     * defaultAction as its action once a sequence ends.
     */
    byte fallbackType = -1;
    /**
     * Set by the actorType 10 timeout, by updateDeath for invincible non-type-0 actors, and by
     * clampFrame for types 6, 7, 9 and 11. No code here clears it.
     */
    boolean dead;
    /**
     * When false, canActNow fails, so the actor is not drawn and canTarget refuses to hit it.
     * reset and softReset set it back to true.
     */
    boolean canAct = true;
    /**
     * When set, updateDeath runs the game-over or removal path rather than recovery. canTarget
     * refuses hits on a set actorType 1, and update skips regeneration.
     */
    boolean isInvincible;
    /**
     * Turns on drawTrail. The reset methods and several state endings clear it along with
     * trailPoints.
     */
    boolean showingDamage;
    /**
     * Non-hostile actors set attackTimer to 0 when they land a hit. A hostile actorType 10 instead
     * bounces back toward the attacker's side when hit.
     */
    boolean isHostile;
    boolean keepRunning;
    /**
     * With a positive bounceVelocity from a hit, handleHit cancels straight back to state 0 when
     * this is set.
     */
    boolean canStrike;
    /**
     * When set, handleHit leaves isSpawned unchanged instead of copying the hit's flying flag.
     */
    boolean isLocked;
    /**
     * With a positive hit knockback, handleHit cancels back to state 0 when this is set. While
     * health is positive it also makes isBusy true, which skips the hurt reaction.
     */
    boolean canGuard;
    int targetId = -1;
    /**
     * Keeps drawTrail drawing while positive even without showingDamage. drawTrail counts it down
     * once per draw.
     */
    int hitTextTimer;
    String name;
    String animName;
    String imagePath;
    String actPath;
    String scriptName;
    /**
     * Set on the attacker by handleHit from the hit, plus 3 on a critical hit. While it is
     * non-zero on this actor, update does not count stagger down.
     */
    byte pushForce;
    byte pushTimer;
    /**
     * Copied from the incoming hit and raised by one on a crit. actorType 0 actors zero it right
     * after damage. Like pushForce, it holds stagger while non-zero.
     */
    byte blockTimer = 1;
    byte counter;
    /**
     * Ticks a state 2 windup lasts before enterState switches to queuedState.
     */
    byte windup;
    byte animTick;
    /**
     * Direction 2 or 3 set by handleHit from the hit side. Hurt states 3 and above pass it to
     * applyKnockback.
     */
    byte facingDir;
    /**
     * Signed horizontal push applied each tick. When decelerating is set, integer halving takes 9
     * to 4, 2, 1, 0 and -9 to -4, -2, -1, 0.
     */
    int knockback;
    int knockbackY;
    /**
     * Length of state 3 in ticks, copied from each hit.
     */
    byte idleFrames = 5;
    byte idleTick;
    boolean decelerating;
    boolean hasLoot;
    int recoilX;
    int recoilY;
    /**
     * Vertical speed for bounces and slides. doPullback and doSlide halve it on the way up (down
     * to 1) and double it on the way down.
     */
    int bounceVelocity;
    int maxBounces = 2;
    int bounceCount;
    int landingTicks;
    /**
     * Height above ground as a negative number. Rising subtracts, falling adds, and landings clamp
     * it to 0. It is added to the screen Y and to hit rectangles.
     */
    int altitude;
    /**
     * A 0 or 1 pixel X offset added when drawing. The state 2 windup and flashTimer toggle it each
     * tick, giving a shake.
     */
    int flashFrame;
    int sinkSpeed;
    /**
     * Added to altitude on each tick while positive, clamped so altitude never passes 0.
     */
    int riseSpeed;
    /**
     * Ticks updateDeath waits in state 6 before acting, copied from each hit.
     */
    int deathFrames = 5;
    int deathTick;
    int lastDamage;
    /**
     * Fall speed for state 27. It doubles each tick, so from altitude -15 with fallAccel 1 the
     * actor goes to -14, -12, -8, then 0 and lands in state 0.
     */
    int fallAccel;
    /**
     * True while a setRecoil arc is running. Landing in updateRecoil or doPullback, and endAction,
     * clear it.
     */
    boolean isBouncing;
    /**
     * While positive, canTarget refuses to hit this actor. update counts it down.
     */
    int stunTimer;
    /**
     * Set on the first hit or when the hero enters the hitW by hitH area. Before that, update
     * plays sequence 11 on contact; after, it plays sequence 9 within activeRange.
     */
    boolean isAggroed;
    /**
     * Half-width of the aggro area. hitH is twice it, so the area is 200 wide and 400 tall,
     * centered on the actor.
     */
    int hitW = 100;
    int hitH = hitW * 2;
    Image sprite;
    /**
     * Static and shared by every actor. tryHitTarget and trySecondaryHit overwrite it with the
     * current frame's box before each test, so it is valid only within one of those calls.
     */
    static Rect attackBox;
    /**
     * While set, pushNearby moves matching actors on each tick. setPushEffect with targetType -1,
     * endAction, reset and softReset turn it off.
     */
    boolean hasPushEffect;
    int pushTargetType;
    int pushTargetX;
    int pushTargetY;
    int pushStep;
    int pushDir;
    int pushRadius;
    int pushAxis;
    /**
     * The attack this actor is performing. startAction builds it, and the hit tests pass it to
     * targets' handleHit. update dereferences it for actorType 10 without a null check.
     */
    Unit lastHit;
    /**
     * Extra attack given by getDefenseBonus while status 15 is active. It is zeroed when a kind 15
     * effect expires.
     */
    int shieldBonus;
    /**
     * Speech bubble lifetime in draws. Zero hides the bubble, positive counts down, negative
     * stays.
     */
    int speechTimer;
    TextBlock speechBubble;
    int yRange = 20;
    boolean canBeHit = true;
    /**
     * Set to 3 by handleHit. While positive, canTarget refuses category 0 hits and repeat hits
     * from the same camp.
     */
    int stagger;
    /**
     * True from startAction until endAction, reset or softReset. While set, update runs the attack
     * branch instead of the state machine.
     */
    boolean isSpawned;
    int flashTimer;
    /**
     * Half-size of the square around the actor in which an aggroed actor starts sequence 9 at the
     * hero.
     */
    public int activeRange = 20;
    public int cooldownTimer;
    /**
     * Value cooldownTimer restarts at each time sequence 9 is triggered. Example: 30 means 30
     * ticks before the next trigger.
     */
    public int cooldownMax;
    /**
     * Set on a holder by setCarry. canTarget refuses to hit a linked actor.
     */
    boolean isLinked;
    /**
     * Set on the carried actor. It skips recoil in update and block rolls in handleHit, and
     * shortens actorType 0 stun to 4. canBeTargeted refuses actorType 1 while it is set.
     */
    boolean isHeld;
    int carryState;
    int carryOffsetX;
    int carryOffsetY;
    int carryHeight;
    int recoilTick;
    int recoilDuration;
    int recoilPower;
    public boolean isFrozen;
    public boolean isSilenced;
    /**
     * When false, draw skips the shadow image.
     */
    boolean showShadow = true;
    /**
     * When false, getShieldAmount and getRegenBonus return 0, so statuses 13, 14 and 17 do not
     * change the step.
     */
    boolean affectedByStatus = true;
    int waypointIndex;
    int pathLastX;
    int pathLastY;
    /**
     * Counts calls in which advanceWaypoints saw no change of position. Above 2, the current
     * waypoint counts as reached.
     */
    int stuckCount;
    /**
     * Lets advanceWaypoints move even when seqIndex is neither 0 nor 1.
     */
    boolean forceMove;

    /**
     * Must run before the int constructor. Replaces the table for all actors.
     */
    public static void loadData(String path) {
        dataTable = new DataTable(path);

    }

    /**
     * Leaves every field at its default. The data table is not read.
     */
    public Actor() {

    }

    /**
     * Builds this actor from the data table row {@code index}: stats, names,
     * script and sprite images.
     */
    public Actor(int index) {
        // loadData must have run first. Column 0 is stored as roleId and also picks the name,
        // animation and script columns below, not index itself. Columns 9, 12, 13 and 15 are not
        // read.
        this.roleId = dataTable.getInt(index, 0);
        this.actorType = (byte) dataTable.getInt(index, 1);
        this.tier = (byte) dataTable.getInt(index, 2);
        this.health = dataTable.getInt(index, 3);
        this.mana = dataTable.getInt(index, 4);
        this.attack = dataTable.getInt(index, 5);
        this.defense = dataTable.getInt(index, 6);
        this.speed = dataTable.getInt(index, 7);
        this.evasion = dataTable.getInt(index, 8);
        this.accuracy = dataTable.getInt(index, 10);
        this.blockChance = dataTable.getInt(index, 11);
        this.spellPower = dataTable.getInt(index, 14);
        this.vitality = dataTable.getInt(index, 16);
        this.healRate = (byte) dataTable.getInt(index, 17);
        this.manaRate = (byte) dataTable.getInt(index, 18);
        this.restY = (byte) dataTable.getInt(index, 19);
        // The three name columns are indexed by roleId, so roleId from column 0 must be a valid
        // index into strings.
        this.name = dataTable.strings[0][roleId];
        this.animName = dataTable.strings[1][roleId];
        this.scriptName = dataTable.strings[2][roleId];
        // titles keeps each name once, in the order first seen.
        if (!titles.contains(this.name)) {
            titles.addElement(this.name);
        }
        // Both paths come from the animation name: "hero" gives "/hero.png" and "/hero.act".
        this.imagePath = "/" + this.animName + ".png";
        this.actPath = "/" + this.animName + ".act";
        
        // "role2" reuses the "role" image and act files.
        if(this.animName.equals("role2")){
	        this.animName = "role";
	        this.actPath = "/" + this.animName + ".act";
	        this.imagePath = "/" + this.animName + ".png";
	    }
        
        this.bodyHeight = 30;
        // actorType 1 actors are scaled by the current level, plus tier bonuses when anchorY is 1 in
        // tier 2.
        if (this.actorType == 1) {
            // Bonuses scale with Game.levelCount. Example: levelAtkBonus 2 at levelCount 3 adds 6
            // attack.
            this.attack += Game.levelAtkBonus * Game.levelCount;
            this.defense += Game.levelDefBonus * Game.levelCount;
            this.spellPower += Game.levelSpellBonus * Game.levelCount;
            if (this.anchorY == 1 && Game.tier == 2) {
                this.attack += Game.tierAtkBonus * Game.levelCount;
                this.defense += Game.tierDefBonus * Game.levelCount;
                this.spellPower += Game.tierSpellBonus * Game.levelCount;
            }
            Game.frameCounter++;
            Game.needsRefresh = false;
            this.vitality += Game.expGain;
            // Each point of Game.expGain adds Game.percent(health, 50) to health and
            // Game.percent(attack, 10) to attack, on top of one vitality per point.
            this.health += Game.percent(this.health, 50) * Game.expGain;
            this.attack += Game.percent(this.attack, 10) * Game.expGain;
        }

        // The caps are taken after scaling, so boosted health and mana become the maxima that heal
        // and restoreMana clamp to.
        this.baseVitality = this.vitality;
        this.maxMana = this.mana;
        this.maxHealth = this.health;

        // The script must be loaded before runScripts, which reads scriptLines. Playback starts only
        // after the images are loaded.
        if (!this.scriptName.equals("-") && this.scriptName.length() > 0) {
            scriptLines = Game.readScript("/script/" + this.scriptName + ".ms");
        }
        runScripts();

        // roleId 0 passes 1 as the last loadImages argument and every other actor passes 0.
        if (this.roleId == 0) {
            loadImages(imagePath, actPath, 1);
        } else
            loadImages(imagePath, actPath, 0);

        if (!this.scriptName.equals("-") && this.scriptName.length() > 0) {
            playFrom(0);
        }
    }

    /**
     * In game mode 5, sets every switch named in this actor's script to 1 for
     * the player actor and to 0 for all others.
     */
    public final void runScripts() {
        // Only in game mode 5. roleId 0 actors set the collected switches to 1 and all others
        // set them to 0.
        if (Game.gameMode != 5) {
            return;
        }
        String[] vars;
        // collectScriptNames returns null without a script, and then no switch is touched.
        if ((vars = collectScriptNames()) != null) {
            for (int i = 0; i < vars.length; i++) {
                if (roleId == 0) {
                    Game.setSwitch(vars[i], 1);
                } else {
                    Game.setSwitch(vars[i], 0);
                }
            }
        }
    }

    /**
     * Collects the distinct names referenced by script lines with codes 57 and
     * 117, or returns null when no script is loaded.
     */
    private String[] collectScriptNames() {
        if (scriptLines == null) {
            return null;
        }
        Vector collected = new Vector();
        for (int i = 0; i < scriptLines.length; i++) {
            String line;
            // Each line's first three characters are its command code, so every script line must
            // be at least three characters long.
            int code = Game.parseCode((line = scriptLines[i]).substring(0, 3));
            String found = null;
            switch (code) {
            case 117:
                found = Game.extractArg(line, 1);
                break;
            case 57:
                found = Game.extractArg(line, 5);
                break;
            }
            if (found != null) {
                // Linear scan over the names already collected, so each name is added once.
                int isNew = 1;
                for (int j = 0; j < collected.size(); j++) {
                    if (((String) collected.elementAt(j)).equals(found)) {
                        isNew = 0;
                        break;
                    }
                }
                if (isNew != 0) {
                    collected.addElement(found);
                }
            }
        }
        // Copies the names out in the order they were first found.
        String[] result = new String[collected.size()];
        for (int i = 0; i < collected.size(); i++) {
            result[i] = (String) collected.elementAt(i);
        }
        return result;
    }

    /**
     * Returns true if this actor can move opposite to its current action
     * direction.
     */
    public final boolean canMove() {
        // Game.canMoveDir numbers directions the other way round on each axis, so action is
        // flipped before asking.
        return Game.canMoveDir(this, oppositeDirection(action));
    }

    /**
     * Shifts this actor's position by {@code amount} pixels in the given
     * {@code direction} (0=up, 1=down, 2=left, 3=right). When {@code checkMove}
     * is set, the move only happens if the game allows it.
     */
    private void moveBy(int direction, int amount, boolean checkMove) {
        // Game.canMoveDist uses the opposite numbering, so direction is flipped for the check.
        // World and draw positions then move together.
        if (checkMove && !Game.canMoveDist(this, oppositeDirection(direction), amount)) {
            return;
        }
		switch (direction) {
            case 0:
                offsetY -= amount;
                drawY   -= amount;
                return;
            case 1:
                offsetY += amount;
                drawY   += amount;
                return;
            case 2:
                offsetX -= amount;
                drawX   -= amount;
                break;
            case 3:
                offsetX += amount;
                drawX   += amount;
                return;
        }
    }

    /**
     * moveBy with the movement check turned on.
     */
    private void tryMove(int direction, int dist) {
        moveBy(direction, dist, true);
    }

    private void moveInDirection(int direction) {
        // One step of getStep's size, subject to the movement check.
        tryMove(direction, getStep());
    }

    public final void moveWithinBounds(int direction) {
        // Uses the whole screen as the bounds.
        clampToBounds(direction, getStep(), 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final int getStep() {
        int step;
        // Step is vitality minus the shield amount plus the regen bonus, never below 1. Example:
        // vitality 10 with a status 14 of amount 4 gives 6; with amount 12 the shield is capped at
        // 10 - 10/5 = 8, giving 2; adding status 13 makes it 4.
        if ((step = this.vitality - getShieldAmount() + getRegenBonus()) <= 0) {
            step = 1;
        }
        return step;
    }

    /**
     * Moves the actor by {@code step} in {@code direction} only while its draw
     * position stays inside the given bounds.
     */
    private void clampToBounds(int direction, int step, int minX, int minY, int maxX, int maxY) {
        // Numbering here is Game's, the reverse of moveBy: 0 adds to Y, 1 subtracts, 2 adds to X,
        // 3 subtracts. Example: screenWidth 240 and step 5 lets direction 2 move only while drawX
        // is below 225. Direction 3 needs drawX above minX + 15.
        switch (direction) {
        case 0:
            if (drawY < maxY - step) {
                drawY += step;
                this.offsetY += step;
                return;
            }
            break;
        case 1:
            if (drawY > minY) {
                drawY -= step;
                this.offsetY -= step;
                return;
            }
            break;
        case 2:
            if (drawX < maxX - step - 10) {
                drawX += step;
                this.offsetX += step;
                return;
            }
            break;
        case 3:
            if (drawX > minX + 15) {
                drawX -= step;
                this.offsetX -= step;
            }
            break;
        }
    }

    /**
     * Returns true if moving {@code amount} pixels in {@code direction} keeps
     * this actor inside the map.
     */
    private boolean canMoveInDir(int direction, int amount) {
        boolean result = false;
        switch (direction) {
        case 0:
            // Bounds are strict, so reaching exactly 0 or the map size is refused. Direction 0
            // adds to Y, as in Game.canMoveDist.
            if (this.offsetY + amount < Game.mapHeight) {
                result = true;
            }
            break;
        case 1:
            if (this.offsetY - amount > 0) {
                result = true;
            }
            break;
        case 2:
            if (this.offsetX + amount < Game.mapWidth) {
                result = true;
            }
            break;
        case 3:
            if (this.offsetX - amount > 0) {
                result = true;
            }
            break;
        }
        return result;
    }

    /**
     * Converts this actor's world position into a screen coordinate by adding
     * the camera offset.
     */
    public final int getScreenX() {
        return this.offsetX + Game.cameraX;
    }

    /**
     * Converts this actor's world position into a screen coordinate by adding
     * the camera offset.
     */
    public final int getScreenY() {
        return this.offsetY + Game.cameraY;
    }

    /**
     * Swaps 0 with 1 and 2 with 3. Any other value comes back unchanged. It translates between
     * moveBy's numbering and Game's.
     */
    public static byte oppositeDirection(int direction) {
        switch (direction) {
        case 0:
            return 1;
        case 1:
            return 0;
        case 2:
            return 3;
        case 3:
            return 2;
        default:
            return (byte) direction;
        }
    }

    /**
     * Actions 2 and 3 also set mirrored. actorType 10 or 2 actors, and held ones, keep their raw
     * action.
     */
    private byte resolveDirection() {
        if (this.actorType != 10 && this.actorType != 2 && !this.isHeld) {
            // Fighters get action mapped to the opposite numbering. The horizontal cases also set
            // mirrored, with action 2 clearing it and action 3 setting it.
            switch (this.action) {
            case 1:
                return 0;
            case 0:
                return 1;
            case 2:
                this.mirrored = 0;
                return 3;
            case 3:
                this.mirrored = 1;
                return 2;
            }
        }
        return this.action;
    }

    /**
     * Checks whether any frame of sequence frame + mirrored carries a box that overlaps actor's
     * current hit rectangle. Only the target's rectangle includes altitude.
     */
    private boolean overlapsHitbox(int frame, Actor actor, int stopOnFirst) {
        if (sequences == null) {
            return false;
        }
        // Called for its side effect on mirrored, which picks the sequence below.
        resolveDirection();
        int seq;
        // An out-of-range sequence falls back to sequence 0.
        if ((seq = frame + this.mirrored) < 0 || seq >= sequences.length) {
            seq = 0;
        }
        // A vertical gap above 10 pixels rules out any overlap.
        if (Math.abs(this.offsetY - actor.offsetY) > 10) {
            return false;
        }
        boolean overlap = false;
        int length = sequences[seq].frames.length;
        for (int f = 0; f < length; f++) {
            int frameIndexInSet = sequences[seq].frames[f];
            // A box whose four fields are all zero means the frame has no hitbox.
            if ((frameSets[frameIndexInSet].boxRect.left + frameSets[frameIndexInSet].boxRect.top
                    + frameSets[frameIndexInSet].boxRect.right + frameSets[frameIndexInSet].boxRect.bottom) != 0) {
                int hitX = frameSets[frameIndexInSet].boxRect.left + this.offsetX + Game.cameraX;
                int hitY = frameSets[frameIndexInSet].boxRect.top + this.offsetY + Game.cameraY;
                // right and bottom are used as width and height, not as edges.
                short hitWidth = frameSets[frameIndexInSet].boxRect.right;
                short hitHeight = frameSets[frameIndexInSet].boxRect.bottom;
                Rect otherRect;
                if ((otherRect = actor.getCurrentHit()) != null
                        && Game.rectsOverlap(otherRect.left + actor.offsetX + Game.cameraX,
                                otherRect.top + actor.offsetY + Game.cameraY + actor.altitude, otherRect.right, otherRect.bottom,
                                hitX, hitY, hitWidth, hitHeight)) {
                    // With stopOnFirst 0 the first overlap returns at once. Otherwise every frame
                    // is scanned, with the same result.
                    if (stopOnFirst == 0) {
                        return true;
                    }
                    overlap = true;
                }
            }
        }
        return overlap;
    }

    /**
     * startAction with no overrides: not silenced, not frozen, unit mode 0, and loaded push, block
     * and damage values.
     */
    private void applyMove(int index, int resetFrame, int unitId) {
        startAction(index, resetFrame, unitId, false, false, 0, 0, 0, 0);
    }

    public final void setPushEffect(int targetType, int targetX, int targetY, int step, int direction, int radius,
            int axis) {
        // targetType -1 switches the effect off and keeps the old parameters.
        if (targetType == -1) {
            hasPushEffect = false;
            return;
        }
        this.pushTargetType = targetType;
        this.pushTargetX = targetX;
        this.pushTargetY = targetY;
        this.pushStep = step;
        this.pushDir = direction;
        this.hasPushEffect = true;
        this.pushRadius = radius;
        // A non-positive radius becomes 100, an area 200 pixels square around the target point.
        if (this.pushRadius <= 0) {
            this.pushRadius = 100;
        }
        this.pushAxis = axis;
    }

    public final void startAction(int index, int resetFrame, int unitId, boolean silenced, boolean frozen, int unitMode, int pushForce, int blockTimer, int damageScale) {
        setFrame(index);
        // Marks the action live, so update runs the attack branch from the next tick.
        isSpawned = true;
        if (resetFrame < 0) {
            // A negative resetFrame means the last frame. Example: frameCount 8 gives 7, so
            // clampFrame holds the final frame.
            this.resetFrame = frameCount - 1;
        } else
            this.resetFrame = resetFrame;
		// Each call replaces lastHit. Category 1 lets these hits reach staggered targets, which
		// canTarget refuses only for category 0.
		lastHit = new Unit(unitId, this, unitMode);
        lastHit.category = 1;
        // pushForce and blockTimer override the loaded values only when positive. A positive
        // damageScale scales damage by that percent, a negative one zeroes it and 0 keeps it.
        if (pushForce > 0) {
            lastHit.pushForce = (byte) pushForce;
        }
        if (blockTimer > 0) {
            lastHit.blockTimer = (byte) blockTimer;
        }
        if (damageScale > 0) {
            lastHit.damage = Game.percent(lastHit.damage, damageScale);
        }
        if (damageScale < 0) {
            lastHit.damage = 0;
        }
        // The frame index restarts after setFrame so the action plays from its first frame.
        frameIndex = 0;
        this.isFrozen = frozen;
        this.isSilenced = silenced;
    }

    /**
     * Switches to the queued state and restarts the frame index; state 4 lifts
     * a grounded actor off the ground.
     */
    private void enterState() {
        frameIndex = 0;
        state = this.queuedState;
        switch (state) {
        case 4:
            if (altitude == 0) {
                // Lifting a grounded actor to -10 gives the bounce states an airborne start to
                // land from.
                altitude = -10;
            }
            break;
        }
    }

    /**
     * Returns the extra attack granted while status 15 is active.
     */
    private int getDefenseBonus() {
        if (this.hasStatus(15)) {
            // Example: attack 50 and shieldBonus 3 give 5 + 3 = 8 extra.
            return this.attack * 10 / 100 + this.shieldBonus;
        }
        return 0;
    }

    /**
     * Sets the actor's action direction. While slowed, the direction is rotated
     * one step depending on the game tick.
     */
    public final void setDirection(int dir) {
        if (isSlowed()) {
            // Over each 30-tick cycle the first 15 ticks turn dir one way and the rest the other.
            // Example: 3 becomes 0 early in the cycle, and 0 becomes 3 later.
            if (Game.tick % 30 < 15) {
                if (++dir == 4) {
                    dir = 0;
                }
            } else if (--dir == -1) {
                dir = 3;
            }
        }
        this.action = (byte) dir;
    }

    /**
     * Displays {@code text} as a speech bubble above this actor for the default
     * duration (20 ticks). Replaces any bubble currently on screen.
     */
    public final void showSpeech(String text) {
        setSpeech(text, 20);
    }

    /**
     * Shows a speech bubble with {@code text} near this actor for
     * {@code duration} ticks. A duration of 0 means 20 ticks; a negative
     * duration never counts down.
     */
    public final void setSpeech(final String text, int duration) {
        // A fresh bubble replaces any current one.
        if (duration == 0) {
            duration = 20;
        }
        this.speechTimer = duration;
        int length;
        if ((length = Game.textWidth(text)) > 100) {
            // Text wider than 100 pixels wraps within a 100-pixel block.
            length = 100;
        }
        this.speechBubble = new TextBlock(text, length);
    }

    /**
     * Renders this actor's current speech bubble (if any) above its sprite,
     * kept inside the screen; does nothing when no bubble is active.
     */
    public final void drawSpeech(Graphics graphics) {
        if (this.speechTimer != 0 && this.speechBubble != null) {
            // The bubble is centered above the actor, 50 pixels over its position plus the bubble
            // height, and follows altitude.
            int left = offsetX + Game.cameraX - speechBubble.width / 2;
            int top  = offsetY + Game.cameraY - speechBubble.height - 50 + altitude;
            int boxX = left - GameCanvas.charWidth  / 2;
            int boxY = top  - GameCanvas.charWidth  / 2;
            int boxWidth  = speechBubble.width  + GameCanvas.charWidth  / 2 + 4;
            int boxHeight = speechBubble.height + GameCanvas.charWidth  / 2;
            // Clamped to the left, top and right screen edges. The bottom is not checked.
            if (boxX < 0) {
                boxX = 0;
            }
            if (boxY < 0) {
                boxY = 0;
            }
            if (boxX + boxWidth > GameCanvas.screenWidth) {
                boxX = GameCanvas.screenWidth - boxWidth;
            }
            Game.fillRect(graphics, boxX, boxY, boxWidth, boxHeight);
            this.speechBubble.draw(graphics, boxX + GameCanvas.charWidth / 2, boxY + GameCanvas.charWidth / 2);
            // Negative timers never reach 0, so such bubbles stay until replaced.
            if (this.speechTimer > 0) {
                this.speechTimer--;
            }
        }
    }

    /**
     * Tests this actor's current attack box against hero 0 alone. Returns true after passing the
     * hit on.
     */
    private boolean tryHitTarget() {
        // The static box is cleared first so a frame without a box cannot reuse the previous
        // actor's.
        attackBox = null;
        Rect box;
        if ((box = getCurrentBox()) != null) {
            attackBox = box;
        }
        if (this.attackBox != null) {
            Rect heroRect = Game.heroes[0].getCurrentHit();
            if (!this.canTarget(Game.heroes[0])) {
                return false;
            }
            if (heroRect != null) {
                // This actor's box includes its own altitude, just as the hero's rectangle
                // includes the hero's.
                int hitX = this.attackBox.left + this.offsetX + Game.cameraX;
                int hitY = this.attackBox.top  + this.offsetY + Game.cameraY + this.altitude;
                short hitWidth  = this.attackBox.right;
                short hitHeight = this.attackBox.bottom;
                Point point;
                // findHitPoint returns the contact point, or null when the rectangles miss. That
                // point becomes where the hit numbers appear.
                if ((point = Game.findHitPoint(heroRect.left + Game.heroes[0].offsetX + Game.cameraX,
                        heroRect.top + Game.heroes[0].offsetY + Game.cameraY + Game.heroes[0].altitude,
                        heroRect.right, heroRect.bottom, hitX, hitY, hitWidth, hitHeight)) != null) {
                    // On a hit, non-hostile actors set their timer to 0. For actorType 10 that makes
                    // the next countdown tick end them.
                    if (!this.isHostile) {
                        this.attackTimer = 0;
                    }
                    // The hero takes the full hurt reaction.
                    Game.heroes[0].handleHitInternal(this.lastHit, point, this);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if {@code candidate} can be hit by this actor right now:
     * close enough vertically, not protected, visible and of a hittable type.
     */
    private boolean canTarget(Actor candidate) {
        // Rules that block a hit: a vertical gap beyond yRange, invincibility on actorType 1, a
        // running stun, input lock, a link or a non-hittable type. While staggered, category 0
        // hits and repeat hits from the same camp are refused.
        int heightDiff = candidate.offsetY - this.offsetY;
        if (Math.abs(heightDiff) > this.yRange) {
            return false;
        }
        if (candidate.isInvincible && candidate.actorType == 1) {
            return false;
        }
        if (candidate.stunTimer > 0) {
            return false;
        }
        if (candidate.stagger > 0 && this.lastHit != null) {
            if (this.lastHit.category == 0) {
                return false;
            }
            if (candidate.lastAttackerCamp == this.lastHit.camp) {
                return false;
            }
        }
        if (!candidate.canActNow()) {
            return false;
        }
        if (!candidate.canBeHit) {
            return false;
        }
        if (Game.inputLocked) {
            return false;
        }
        if (candidate.isLinked) {
            return false;
        }
        // Only these actor types can be hit.
        switch (candidate.actorType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 6:
		case 10:
		case 11:
            return true;
        default:
            return false;
        }
    }

    /**
     * Tests this actor's current attack box against every other real actor in Game.actors. Returns
     * true when at least one was hit.
     */
    private boolean trySecondaryHit() {
        boolean hit = false;
        attackBox = null;
        Rect box;
        if ((box = getCurrentBox()) != null) {
            attackBox = box;
        }
        if (this.attackBox != null) {
            // Starts at 1, so the actor at index 0 is never a target here. Only entries with
            // isEffect 0 are treated as Actors, and those sharing this actor's roleId are
            // skipped.
            for (int i = 1; i < Game.actors.size(); i++) {
                AnimatedSprite other;
                Actor otherActor;
                Rect currentHit;
                Point point;
                if ((other = (AnimatedSprite) Game.actors.elementAt(i)).isEffect == 0
                        && other.roleId != this.roleId && Game.isActive(otherActor = (Actor) other)
                        && this.canTarget(otherActor)
                        && (currentHit = otherActor.getCurrentHit()) != null
                        && (point = Game.findHitPoint(this.attackBox.left + this.offsetX + Game.cameraX,
								this.attackBox.top + this.offsetY + Game.cameraY + this.altitude,
								this.attackBox.right, this.attackBox.bottom,
								currentHit.left + otherActor.offsetX + Game.cameraX,
								currentHit.top + otherActor.offsetY + Game.cameraY + otherActor.altitude,
								currentHit.right, currentHit.bottom)) != null) {
                    if (!this.isHostile) {
                        this.attackTimer = 0;
                        // When a non-hostile attacker hits an actorType 10, Game.bossKills is
                        // counted as well.
                        if (otherActor.actorType == 10) {
                            Game.bossKills++;
                        }
                    }
                    hit = true;
                    // Game.lastTarget ends up as the last actor hit in this pass.
                    Game.lastTarget = otherActor;
                    otherActor.handleHitInternal(this.lastHit, point, this);
                    // A flying hit stops after its first target. Other hits can strike several
                    // actors in one pass.
                    if (this.lastHit != null && this.lastHit.flying) {
                        break;
                    }
                }
            }
        }
        if (hit) {
            // One sound per pass, however many targets were hit.
            Game.playSfx(1);
        }
        return hit;
    }

    private boolean rollBlock() {
        // Block succeeds when the roll falls below blockChance.
        if (Game.randomRange(0, 100) < this.blockChance) {
            return true;
        }
        return false;
    }

    private boolean rollCrit() {
        // The crit threshold is accuracy + 5, so even accuracy 0 leaves a threshold of 5.
        if (Game.randomRange(0, 100) < this.accuracy + 5) {
            return true;
        }
        return false;
    }

    private void spawnEffects(int count) {
        // actorType 1 adds one effect 4, then every actor spawns count effects of kind 5 at its
        // position.
        if (this.actorType == 1) {
            Effect.spawn(4, this.offsetX, this.offsetY, 0);
        }
        for (int i = 0; i < count; i++) {
            Effect.spawn(5, this.offsetX, this.offsetY, 0);
        }
    }

    /**
     * Advances this actor by one game tick: current action, movement,
     * knockback, script triggers, regeneration and timers.
     */
    public final void update() {
        // A blocked actor skips the whole tick, timers and regeneration included.
        if (!this.isControllable()) {
            return;
        }
        // Invincible actorType 1 actors never take the attack branch, even while spawned.
        if (this.isSpawned && (!this.isInvincible || this.actorType != 1)) {
            // Sequence seqIndex is applied again on every tick of the action.
            this.setFrame(this.seqIndex);
            // The actor with roleId 0 tests its hits against other actors and moves by knockback
            // through the canvas.
            if (this.roleId == 0) {
                this.trySecondaryHit();
                this.applyKnockback(this.mirrored);
                if (this.decelerating) {
                    if (this.knockback != 0) {
						this.knockback /= 2;
                    }
                    if (this.knockbackY != 0) {
						this.knockbackY /= 2;
                    }
                }
            } else {
                // lastHit.target picks the victims: 0 the hero only, 1 other actors, 2 both.
                if (this.lastHit != null) {
                    switch (this.lastHit.target) {
                    case 0: {
                        this.tryHitTarget();
                        break;
                    }
                    case 1: {
                        this.trySecondaryHit();
                        break;
                    }
                    case 2: {
                        this.tryHitTarget();
                        this.trySecondaryHit();
                        break;
                    }
                    }
                }
                // 2 + mirrored gives direction 2 (adds X) when not mirrored and 3 when mirrored,
                // in stepAndCollide's numbering.
                this.stepAndCollide(2 + this.mirrored, this.knockback);
                if (this.decelerating) {
                    if (this.knockback != 0) {
						this.knockback /= 2;
                    }
                    if (this.knockbackY != 0) {
						this.knockbackY /= 2;
                    }
                }
            }
            // The carried actor follows the holder on each tick. Moving the roleId 0 actor also
            // updates the canvas occupancy from its old spot, and lets it land hits of its own.
            if (this.isLinked && this.carrier != null) {
                this.carrier.setFrame(this.carryState);
                if (this.carrier.roleId == 0) {
                    final int prevX = this.carrier.offsetX;
                    final int prevY = this.carrier.offsetY;
					this.carrier.offsetX = this.offsetX + this.carryOffsetX;
					this.carrier.offsetY = this.offsetY + this.carryOffsetY;
                    XMidlet.canvas.moveOccupancy(this.carrier.offsetX, this.carrier.offsetY, prevX, prevY);
                    this.carrier.trySecondaryHit();
                } else {
					this.carrier.offsetX = this.offsetX + this.carryOffsetX;
					this.carrier.offsetY = this.offsetY + this.carryOffsetY;
                }
                this.carrier.altitude = this.altitude + this.carryHeight;
            }
        } else {
            // Called for its side effect of setting mirrored from action.
            this.resolveDirection();
            if (this.actorType == 0) {
                // actorType 0 actors switch to the moving state while enemies are present, stun is
                // running or waypoints remain, but only from states below 2. Leaving it restores
                // base vitality, which applyKnockback may have changed.
                if ((Game.enemiesPresent() || this.stunTime > 0 || this.waypoints.size() > 0) && this.state < 2) {
                    this.state = 1;
                } else if (this.state == 1 && this.roleId != 1 && this.roleId != 2) {
					this.vitality = this.baseVitality;
                    this.state = 0;
                }
            }
            // Example: restY 0 and altitude 10 go 6, 2, 0 over three ticks.
            if ((this.state == 0 || this.state == 1) && this.altitude > this.restY) {
                this.altitude -= 4;
                if (this.altitude < this.restY) {
                    this.altitude = this.restY;
                }
            }
            switch (this.actorType) {
            case 0:
            case 1: {
                switch (this.state) {
                case 0: {
                    this.setFrame(0);
                    if (this.roleId == 0) {
                        this.applyKnockback(this.mirrored);
                        if (this.decelerating) {
                            if (this.knockback != 0) {
								this.knockback /= 2;
                            }
                            if (this.knockbackY != 0) {
								this.knockbackY /= 2;
                            }
                        }
                        break;
                    }
                    this.stepAndCollide(2 + this.mirrored, this.knockback);
                    if (this.decelerating) {
                        if (this.knockback != 0) {
							this.knockback /= 2;
                        }
                        if (this.knockbackY != 0) {
							this.knockbackY /= 2;
                        }
                    }
                    break;
                }
                case 1: {
                    this.setFrame(1);
                    if (this.roleId == 0) {
                        this.applyKnockback(this.mirrored);
                        if (this.decelerating) {
                            if (this.knockback != 0) {
								this.knockback /= 2;
                            }
                            if (this.knockbackY != 0) {
								this.knockbackY /= 2;
                            }
                            break;
                        }
                        break;
                    } else {
                        this.stepAndCollide(2 + this.mirrored, this.knockback);
                        if (this.decelerating) {
                            if (this.knockback != 0) {
								this.knockback /= 2;
                            }
                            if (this.knockbackY != 0) {
								this.knockbackY /= 2;
                            }
                            break;
                        }
                        break;
                    }
                }
                // flashFrame alternates on each tick of the windup. When the windup ends, or the
                // actor is airborne, it enters queuedState and gets a two-tick stunTimer if none
                // is running.
                case 2: {
                    if (this.altitude == 0) {
                        this.setFrame(2);
                    }
                    if (this.animTick % 2 == 0) {
                        this.flashFrame = 1;
                    } else {
                        this.flashFrame = 0;
                    }
                    if (this.animTick >= this.windup || this.altitude != 0) {
                        this.flashFrame = 0;
                        if (this.stunTimer == 0) {
                            this.stunTimer = 2;
                        }
                        this.enterState();
                    }
                    ++this.animTick;
                    break;
                }
                // Pushed along facingDir with knockback halving. After idleFrames ticks the actor
                // returns to state 0.
                case 3: {
                    this.setFrame(2);
                    this.applyKnockback(this.facingDir);
                    if (this.knockback > 0) {
						this.knockback /= 2;
                    }
                    ++this.idleTick;
                    if (this.idleTick >= this.idleFrames) {
						this.state = 0;
						this.idleTick = 0;
                        break;
                    }
                    break;
                }
                case 6: {
                    this.setFrame(6);
                    this.updateDeath();
                    break;
                }
                // doPullback with animation and settling: frame 4 rising, frame 5 falling, then
                // state 5 on landing.
                case 4:
                case 22: {
                    this.startPullback();
                    this.applyKnockback(this.facingDir);
                    break;
                }
                // doSlide ends in state 0 or 6.
                case 5: {
                    this.doSlide();
                    this.applyKnockback(this.facingDir);
                    break;
                }
                // Lands once altitude reaches 0 or the velocity stops being positive, then bounces
                // again in state 4 with velocity 2.
                case 23: {
                    this.setFrame(5);
                    this.altitude += this.bounceVelocity;
                    if (this.altitude >= 0 || this.bounceVelocity <= 0) {
						this.altitude = 0;
						this.landingTicks = 0;
						this.bounceVelocity = 2;
						this.state = 4;
                    }
                    this.applyKnockback(this.facingDir);
                    break;
                }
                // Alternates sequences 2 and 3 with modes 1 and 3 by tick parity while bouncing,
                // without settling into state 5.
                case 24: {
                    final int[] modes = { 1, 3 };
                    final int spinMode = modes[Game.tick % modes.length];
                    this.playWithMode(2 + Game.tick % modes.length, spinMode);
                    this.doPullback(false, true);
                    this.applyKnockback(this.facingDir);
                    if (this.altitude >= 0) {
						// forcedMode is cleared once the actor is back on the ground.
						this.forcedMode = 0;
                        break;
                    }
                    break;
                }
                // Cycles four modes by Game.tick % 4, in reverse order when mirrored.
                case 25: {
                    final int[] modes = { 6, 3, 5, 0 };
                    final int[] mirroredModes = { 0, 5, 3, 6 };
                    int spinMode = modes[Game.tick % modes.length];
                    if (this.mirrored == 1) {
                        spinMode = mirroredModes[Game.tick % mirroredModes.length];
                    }
                    this.playWithMode(3, spinMode);
                    this.doPullback(false, true);
                    this.applyKnockback(this.facingDir);
                    if (this.altitude >= 0) {
						this.forcedMode = 0;
                        break;
                    }
                    break;
                }
                case 26: {
                    this.startPullback();
                    this.applyKnockback(this.facingDir);
                    break;
                }
                case 27: {
                    this.setFrame(37);
                    this.altitude += this.fallAccel;
                    this.fallAccel *= 2;
                    if (this.altitude >= 0) {
						this.altitude = 0;
						this.state = 0;
                        break;
                    }
                    break;
                }
                }
                break;
            }
            case 3: {
                this.setFrame(this.action);
                break;
            }
            case 6:
            case 7: {
                this.setFrame(this.action);
                break;
            }
            case 10: {
                this.setFrame(this.action);
				// actorType 10 moves freely by its speeds, with no movement check.
				this.drawX    += this.bounceSpeed;
				this.offsetX  += this.bounceSpeed;
				this.drawY    += this.fallSpeed;
				this.offsetY  += this.fallSpeed;
                // lastHit is read without a null check here, so an actorType 10 actor must have had
                // startAction called first.
                switch (this.lastHit.target) {
                case 0: {
                    this.tryHitTarget();
                    break;
                }
                case 1: {
                    this.trySecondaryHit();
                    break;
                }
                case 2: {
                    this.tryHitTarget();
                    this.trySecondaryHit();
                    break;
                }
                }
                // A negative timer never counts. Otherwise the actor dies when the countdown
                // passes 0. Example: 2 goes 1, 0, -1, dying on the third tick, and a timer set to
                // 0 by a hit dies on the next tick.
                if (this.attackTimer >= 0 && --this.attackTimer < 0) {
					this.dead = true;
                    break;
                }
                break;
            }
            default: {
                this.setFrame(this.action);
                break;
            }
            }
        }
        // Held actors ignore recoil arcs.
        if (!this.isHeld) {
            this.updateRecoil();
        }
        this.advanceWithHold();
        if (!this.isAggroed) {
            // Non-hero actors other than type 3 become aggroed the first time the hero's 20 by 10
            // rectangle enters their area while no animation is playing, and then play sequence
            // 11.
            if (this.roleId != 0 && this.actorType != 3 && Game.rectsOverlap(this.offsetX - this.hitW,
					this.offsetY - this.hitH, this.hitW * 2, this.hitH * 2, Game.heroes[0].offsetX - 10,
					Game.heroes[0].offsetY - 20, 20, 10) && this.animState == 0) {
				this.isAggroed = true;
                this.playFrom(11);
            }
        } else if (this.roleId != 0 && this.actorType != 3) {
            // Once aggroed, the hero inside the activeRange square triggers sequence 9 when no
            // animation is playing and the cooldown has run out.
            if (this.canBeTargeted() && Game.rectsOverlap(this.offsetX - this.activeRange,
					this.offsetY - this.activeRange, this.activeRange * 2, this.activeRange * 2,
					Game.heroes[0].offsetX - 10, Game.heroes[0].offsetY - 20, 20, 10) && this.animState == 0 && this.cooldownTimer <= 0) {
				this.cooldownTimer = this.cooldownMax;
                this.playFrom(9);
            }
            if (this.cooldownTimer > 0) {
                --this.cooldownTimer;
            }
        }
        this.advanceWaypoints();
        if (this.health > 0 && this.recentDamage > 0) {
            int decay = 0;
            // comboCount climbs on each tick after damage and stays at 6, so the drain on
            // recentDamage starts on the sixth tick.
            ++this.comboCount;
            if (this.comboCount >= 6) {
                this.comboCount = 6;
                this.damageMultiplier += 10;
                this.recentDamage -= this.damageMultiplier;
            }
        }
        // Regeneration runs every fifth tick in game mode 2, never for actorType 0. Health and mana
        // each regenerate only while still above 0, so a drained pool stays empty.
        if (Game.gameMode == 2 && !this.isInvincible && this.isControllable() && Game.tick % 5 == 0 && this.actorType != 0) {
            if (this.health > 0) {
                this.heal(this.healRate);
            }
            if (this.mana > 0) {
                this.restoreMana(this.manaRate);
            }
        }
        // Push effects move other actors on each tick, after this actor's own movement.
        this.pushNearby();
        if (this.invulnTimer > 0) {
            --this.invulnTimer;
        }
        if (this.stunTimer > 0) {
            --this.stunTimer;
        }
        // Stagger only wears off once both blockTimer and pushForce are zero.
        if (this.stagger > 0 && this.blockTimer == 0 && this.pushForce == 0) {
            --this.stagger;
        }
        // riseSpeed brings altitude toward 0 and stops there. sinkSpeed lowers it without limit.
        if (this.riseSpeed > 0) {
            this.altitude += this.riseSpeed;
            if (this.altitude > 0) {
                this.altitude = 0;
            }
        }
        if (this.sinkSpeed > 0) {
            this.altitude -= this.sinkSpeed;
        }
        // Example: flashTimer 4 gives flashFrame 1, 0, 1, 0 and then holds at 0.
        if (this.flashTimer > 0) {
            if (this.flashTimer % 2 == 0) {
                this.flashFrame = 1;
            } else {
                this.flashFrame = 0;
            }
            --this.flashTimer;
            if (this.flashTimer == 0) {
                this.flashFrame = 0;
            }
        }
    }

    /**
     * carrier must already be set, because its isHeld flag is written first.
     */
    public final void setCarry(final int carryState, int holdX, final int carryOffsetY, final int carryHeight, final int forcedMode, final boolean clamp, final int facing) {
        this.carrier.isHeld = true;
        // With clamp, an offset beyond the current distance becomes half that distance. Example:
        // distance 30 and holdX 40 give 15.
        if (clamp) {
            final int distance = Math.abs(this.carrier.offsetX - this.offsetX);
            if (holdX > distance) {
                holdX = distance / 2;
            }
        }
		this.carryOffsetX = holdX;
        // A mirrored holder puts the carried actor on its other side.
        if (this.mirrored == 1) {
			this.carryOffsetX = -holdX;
        }
        // The carried actor faces as getFacing says, and a positive facing overrides it: 1 sets
        // mirrored and any other positive value clears it.
        this.carrier.mirrored = (byte) this.getFacing();
        this.isLinked = true;
        this.carryState = carryState;
		this.carryOffsetY = carryOffsetY;
		this.carryHeight = carryHeight;
        this.carrier.forcedMode = forcedMode;
        if (facing > 0) {
            if (facing == 1) {
                this.carrier.mirrored = 1;
            } else {
                this.carrier.mirrored = 0;
            }
        }
        // Positions the carried actor at once, as update does on each tick, without waiting a
        // tick. No hit test is made here.
        if (this.isLinked && this.carrier != null) {
            this.carrier.setFrame(this.carryState);
            if (this.carrier.roleId == 0) {
                final int prevX = this.carrier.offsetX;
                final int prevY = this.carrier.offsetY;
				this.carrier.offsetX = this.offsetX + this.carryOffsetX;
				this.carrier.offsetY = this.offsetY + this.carryOffsetY;
                XMidlet.canvas.moveOccupancy(this.carrier.offsetX, this.carrier.offsetY, prevX, prevY);
            } else {
				this.carrier.offsetX = this.offsetX + this.carryOffsetX;
				this.carrier.offsetY = this.offsetY + this.carryOffsetY;
            }
            this.carrier.altitude = this.altitude + this.carryHeight;
        }
    }

    /**
     * Starts an arc that updateRecoil plays on each tick. recoilX/recoilY, when both are non-zero,
     * give a point to walk toward during it.
     */
    public final void setRecoil(int power, final int duration, final int recoilX, final int recoilY) {
		this.recoilPower = power;
		this.recoilDuration = duration;
		this.recoilX = recoilX;
		this.recoilY = recoilY;
        this.recoilTick = 0;
        this.isBouncing = true;
    }

    /**
     * Rises for recoilDuration ticks, halving power down to 1, then falls while doubling it.
     * Example: power 8 and duration 3 take altitude to -8, -12, -14, then -13, -11, -7, and
     * landing at 0.
     */
    private void updateRecoil() {
        if (this.isBouncing) {
            if (this.recoilTick < this.recoilDuration) {
                this.altitude -= this.recoilPower;
                if (this.recoilPower > 1) {
					this.recoilPower /= 2;
                }
            } else {
                this.altitude += this.recoilPower;
                this.recoilPower *= 2;
            }
            ++this.recoilTick;
            // moveAlongPath is called only when both target coordinates are non-zero. It also sets
            // state to 1, or to 0 once the point is reached.
            if (this.recoilX != 0 && this.recoilY != 0) {
                this.moveAlongPath(this.recoilX, this.recoilY);
            }
            // Landing ends the arc and also clears knockback in both axes.
            if (this.altitude >= 0) {
				this.isBouncing = false;
                this.altitude = 0;
				this.recoilX    = 0;
				this.recoilY    = 0;
				this.knockback  = 0;
				this.knockbackY = 0;
            }
        }
    }

    public final int getAttackPower() {
        final int attack = this.attack;
        if (this.roleId == 0) {
            // The hero adds Equipment.totalAttack.
            return attack + this.getDefenseBonus() + Equipment.totalAttack;
        }
        return attack + this.getDefenseBonus();
    }

    /**
     * Ends an action completely: the animation state, trail, knockback, bounce fields, resetFrame,
     * link and push effect are all cleared.
     */
    public final void reset() {
        this.animState           = 0;
        this.elapsed             = 0;
        this.isSpawned           = false;
        Game.flashCount          = 0;
        this.showingDamage       = false;
        this.trailPoints.removeAllElements();
        this.knockback           = 0;
        this.knockbackY          = 0;
        this.forcedMode          = 0;
        this.bounceVelocity      = 0;
        this.maxBounces          = 0;
        this.bounceCount         = 0;
        this.resetFrame          = 0;
        this.isFrozen            = false;
        this.isSilenced          = false;
        this.spareB              = 0;
        this.spareE              = 0;
        this.canAct              = true;
        this.isLinked            = false;
        this.hasPushEffect       = false;
        // A released carried actor that is off its rest height starts falling through state 27.
        if (this.carrier != null) {
            this.carrier.isSpawned  = false;
            this.carrier.isHeld     = false;
            this.carrier.forcedMode = 0;
            if (this.carrier.altitude != this.carrier.restY) {
                this.carrier.state      = 27;
                this.carrier.fallAccel  = 1;
            }
            this.carrier = null;
        }
        // actorType 0 also zeroes Game.comboTimer unless Game.difficulty is 1.
        if (this.actorType == 0 && Game.difficulty != 1) {
            Game.comboTimer = 0;
        }
    }

    /**
     * Unlike reset, it also clears waypoints and forceMove. It keeps knockback, bounce fields,
     * forcedMode and resetFrame, which handleHit sets right after calling it.
     */
    public final void softReset() {
        this.spareB             = 0;
        this.spareE             = 0;
        this.isFrozen           = false;
        this.isSilenced         = false;
        this.animState          = 0;
        this.elapsed            = 0;
        this.clearWaypoints();
        this.showingDamage      = false;
        this.trailPoints.removeAllElements();
        this.forceMove          = false;
        this.canAct             = true;
        this.hasPushEffect      = false;
        this.isSpawned          = false;
        this.isLinked           = false;
        this.hasPushEffect      = false;
        if (this.carrier != null) {
            this.carrier.isSpawned  = false;
            this.carrier.isHeld     = false;
            this.carrier.forcedMode = 0;
            if (this.carrier.altitude != this.carrier.restY) {
                this.carrier.state      = 27;
                this.carrier.fallAccel  = 1;
            }
            this.carrier = null;
        }
        if (this.actorType == 0 && Game.difficulty != 1) {
            Game.comboTimer = 0;
        }
    }

    /**
     * Uses Game's numbering: 2 adds to X and 3 subtracts. The move happens only when both
     * Game.canMoveDist and the map-edge check allow it.
     */
    private void stepAndCollide(int direction, int amount) {
        if (amount == 0) {
            return;
        }
        // A negative amount flips the horizontal direction. Example: -6 toward 2 becomes 6 toward
        // 3, subtracting 6 from X.
        if (amount < 0) {
            switch (direction) {
            case 2: {
                direction = 3;
                break;
            }
            case 3: {
                direction = 2;
                break;
            }
            }
            amount = Math.abs(amount);
        }
        if (Game.canMoveDist(this, direction, amount) && this.canMoveInDir(direction, amount)) {
            switch (direction) {
            case 2: {
                this.offsetX += amount;
                this.drawX += amount;
                break;
            }
            case 3: {
                this.offsetX -= amount;
                this.drawX -= amount;
                break;
            }
            }
        }
        // knockbackY moves Y independently of the X step: positive adds to Y and negative
        // subtracts.
        if (this.knockbackY != 0) {
            if (this.knockbackY > 0) {
                direction = 0;
            } else {
                direction = 1;
            }
            final int distance = Math.abs(this.knockbackY);
            if (Game.canMoveDist(this, direction, distance) && this.canMoveInDir(direction, distance)) {
                switch (direction) {
                case 0: {
                    this.offsetY += distance;
                    this.drawY += distance;
                    break;
                }
                case 1: {
                    this.offsetY -= distance;
                    this.drawY -= distance;
                    break;
                }
                }
            }
        }
    }

    /**
     * Handles an incoming hit with the full hurt reaction.
     */
    private void handleHitInternal(final Unit unit, final Point point, final Actor actor) {
        this.handleHit(unit, point, actor, true);
    }

    /**
     * Applies one incoming hit: block roll, damage, facing, hurt state, knockback, and defeat
     * handling. react false skips the hurt reaction but still applies damage.
     */
    public final void handleHit(Unit lastHit, Point point, final Actor attacker, final boolean react) {
        if (lastHit == null) {
            lastHit = new Unit(0);
        }
        this.isAggroed = true;
        // Without a contact point, hit numbers appear 30 pixels above the actor, adjusted by
        // altitude.
        if (point == null) {
            point = new Point(this.offsetX, this.offsetY - 30 + this.altitude);
        }
        this.stagger = lastHit.range;
        this.stagger = 3;
        this.lastAttackerCamp = lastHit.camp;
        // A successful block shows number kind 1 and ends the hit with no damage. Held actors
        // cannot block.
        if (this.rollBlock() && !this.isHeld) {
            Game.spawnNumber(1, point.x, point.y, 0, 2, 1);
            return;
        }
        Game.spawnNumber(1, point.x, point.y, 0, Game.randomRange(0, 2), 0);
        // An airborne target hit by a move with no bounceVelocity that isn't flying gets the hit
        // reloaded as variant 2. The original damage is kept.
        if (this.altitude != this.restY && lastHit.bounceVelocity == 0 && !lastHit.flying) {
            final int damage = lastHit.damage;
            lastHit.load(2, attacker, lastHit.slot);
            lastHit.damage = damage;
        }
        // Slot 2 faces away from the contact point: facingDir 3 when the actor is left of it, 2
        // when right. Slots 0 and 1, and a dead-center hit, use the hit's actionState.
        switch (lastHit.slot) {
        case 2: {
            if (this.offsetX < point.x) {
                this.facingDir = 3;
            }
            if (this.offsetX > point.x) {
                this.facingDir = 2;
            }
            if (this.offsetX == point.x) {
                if (lastHit.actionState == 0) {
                    this.facingDir = 2;
                    break;
                }
                this.facingDir = 3;
                break;
            }
            break;
        }
        case 0:
        case 1: {
            if (lastHit.actionState == 0) {
                this.facingDir = 2;
                break;
            }
            this.facingDir = 3;
            break;
        }
        }
        // Hurt timing comes from the hit.
        this.idleFrames = lastHit.idleFrames;
        this.blockTimer = lastHit.blockTimer;
        this.windup = lastHit.windup;
        // The attacker takes the hit's pushForce, which holds the attacker's own stagger while it
        // is non-zero.
        if (attacker != null) {
            attacker.pushForce = lastHit.pushForce;
            attacker.pushTimer = 0;
        }
        if (this.actorType == 10 && attacker != null) {
            if (!this.isHostile) {
				this.attackTimer = 0;
            } else {
				// A hostile actorType 10 actor takes on the attacker's target mode and damage and
				// reverses its horizontal speed away from the attacker. This reads this.lastHit,
				// so that must already be set.
				this.lastHit.target = attacker.lastHit.target;
				this.lastHit.damage = attacker.lastHit.damage;
				this.bounceSpeed = Math.abs(this.bounceSpeed);
                this.mirrored = 0;
                if (attacker.offsetX >= this.offsetX) {
					this.bounceSpeed = -this.bounceSpeed;
                    this.mirrored = 1;
                }
            }
        }
        // The hit's damage is the base damage. Only actorType 0 and 1 reduce it (armor or resist),
        // double it under status 4, replace it while confused, roll crits and show a number. For
        // other types the raw value reaches takeDamage, which changes health only for actorType 0
        // and 1.
        int damage = lastHit.damage;
        if (this.actorType == 0 || this.actorType == 1) {
            if (this.actorType == 0) {
                damage = Game.reduceByArmor(lastHit.damage, this.defense);
            }
            if (this.actorType == 1) {
                damage = Game.reduceByResist(lastHit.damage, this.defense);
            }
            if (this.hasAttackBuff()) {
                damage *= 2;
            }
            if (this.isConfused()) {
                damage = Game.randomRange(1, 10);
            }
            // The hit's status is applied when the roll falls below skillChance.
            if (lastHit.skillId >= 0 && Game.randomRange(0, 100) < lastHit.skillChance) {
                this.addStatus(lastHit.skillId, lastHit.skillPower);
            }
            if (damage > 0) {
                // A crit doubles after the buff. Example: reduced damage 10 becomes 20 under
                // status 4 and 40 on a crit.
                if (this.rollCrit()) {
                    Game.spawnNumber(1, point.x, point.y, 0, 0, 1);
                    damage *= 2;
                    Game.playSound(4, 4);
                    ++this.blockTimer;
                    if (attacker != null) {
                        attacker.pushForce += 3;
                    }
                }
                Game.spawnNumber(0, point.x, point.y - 30, damage, 0, 0);
            }
        }
        if (damage > 0) {
            this.takeDamage(damage);
        }
        // actorType 0 actors are stunned 10 ticks, or 4 ticks while held, which blocks further
        // hits through canTarget.
        if (this.actorType == 0) {
            Game.playSfx(1);
            this.blockTimer = 0;
            if (!this.isHeld) {
				this.stunTimer = 10;
            } else {
				this.stunTimer = 4;
            }
        }
        // Busy actors, and any actorType 1, skip this reset.
        if (!this.isBusy() && this.actorType != 1) {
            this.softReset();
        }
        // The hurt reaction needs react, a not-busy actor and type 0 or 1. endAction inside
        // returns early once health is 0, so a defeated actor keeps its previous motion fields.
        if (!this.isBusy() && (this.actorType == 1 || this.actorType == 0) && react) {
            this.softReset();
            this.endAction();
            if (!this.isLocked) {
				this.isSpawned = lastHit.flying;
            }
            // A flying hit starts an action from the current state and makes the attacker hold
            // this actor, so attacker must be non-null on this path.
            if (this.isSpawned) {
                releaseCarried(this.roleId);
                this.applyMove(this.state, 0, 0);
				attacker.carrier = this;
            }
			this.knockback    = lastHit.knockback;
			this.bounceVelocity = lastHit.bounceVelocity;
			this.maxBounces  = lastHit.maxBounces;
			this.deathFrames = lastHit.deathFrames;
            if (this.actorType != 3) {
				this.state = lastHit.state;
				this.queuedState = lastHit.queuedState;
				// The actor turns toward the side the hit came from.
				this.action = oppositeDirection(this.facingDir);
                // canGuard cancels a knockback hit and canStrike a bouncing hit back into state 0.
                if (this.knockback > 0 && this.canGuard) {
					this.state = 0;
                    this.endAction();
                } else if (this.bounceVelocity > 0 && this.canStrike) {
					this.state = 0;
                    this.endAction();
                }
            }
            if (this.showingDamage) {
				this.showingDamage = false;
                this.trailPoints.removeAllElements();
            }
        }
        // A hit marked changed reloads its stats from its id before it is used again.
        if (lastHit.changed) {
            lastHit.loadStats(lastHit.id, attacker, lastHit.slot, false);
        }
        if (seqIndex >= 7 && this.actorType <= 1) {
            Game.spawnNumber(1, point.x, point.y, 0, 1, 1);
        }
        if (this.health <= 0) {
            // For the roleId 0 actor at health 0 or less, the low-health display is shown whenever
            // maxHealth is positive, then the canvas is told of the defeat.
            if (this.roleId == 0 && this.health < this.maxHealth * 25 / 100) {
                Game.showLowHealth(0);
            }
            XMidlet.canvas.onActorDefeated(this);
        }
        ++this.hitCount;
        // The hurt animation plays only for actors with non-zero roleId outside actorType 1 and
        // anchorY 1, and for invincible ones only when not spawned.
        if (((!this.isInvincible || (this.actorType != 1 && !this.isSpawned)) && this.roleId != 0 && this.anchorY != 1 && this.actorType != 1)) {
            this.playFrom(3);
        }
    }

    /**
     * Records the current position on each draw and draws every stored position with its own frame
     * and mirror transform.
     */
    private void drawTrail(final Graphics graphics, final int frame) {
        // Nothing is recorded unless showingDamage is set or hitTextTimer is running.
        if (this.showingDamage || this.hitTextTimer > 0) {
            if (!this.isControllable()) {
                return;
            }
            int transform = 0;
            if (this.mirrored == 1) {
                transform = 2;
            }
            if (this.hitTextTimer > 0) {
                --this.hitTextTimer;
            }
            this.trailPoints.addElement(new int[] {
                    this.offsetX,
                    this.offsetY,
                    this.altitude,
                    frame,
                    transform
            });
            if (this.trailPoints.size() > 0) {
                for (int i = 0; i < this.trailPoints.size(); ++i) {
                    final int[] point;
                    final int pointX = (point = (int[])this.trailPoints.elementAt(i))[0];
                    final int pointY = point[1];
                    final int pointHeight = point[2];
                    final int pointFrame = point[3];
                    final int pointTransform = point[4];
                    if (this.roleId == 0) {
                        drawFrameParts(graphics, pointX + Game.cameraX, pointY + pointHeight + Game.cameraY, pointFrame, this.image, pointTransform);
                    } else {
                        drawFrameParts(graphics, pointX + Game.cameraX, pointY + pointHeight + Game.cameraY, pointFrame, this.image, pointTransform);
                    }
                }
            }
            // Trimming after drawing keeps two entries for the next draw.
            if (this.trailPoints.size() >= 3) {
                this.trailPoints.removeElementAt(0);
            }
        }
    }

    /**
     * Renders this actor's shadow, trail and current sprite frame at its screen
     * position, mirrored when facing the other way, plus status icons in game
     * mode 2.
     */
    public final void draw(final Graphics graphics) {
        if (this.image == null) {
            return;
        }
        if (this.rects == null) {
            return;
        }
        // Any open menu panel hides every actor.
        if (MenuPanel.panels.size() > 0) {
            return;
        }
        // While Game.comboTimer runs, only types 0, 1 and 10 are drawn.
        if (this.actorType != 1 && this.actorType != 0 && this.actorType != 10 && Game.comboTimer > 0) {
            return;
        }
        final int screenX = this.getScreenX();
        final int screenY = this.getScreenY();
        // Actors blocked by canActNow are not drawn at all.
        if (this.canActNow()) {
            // Types 2 and 10 never get a shadow.
            if (this.actorType != 2 && this.actorType != 10 && Game.shadowImage != null && this.showShadow) {
                graphics.drawImage(Game.shadowImage, screenX - Game.shadowImage.getWidth() / 2, screenY - Game.shadowImage.getHeight() / 2, 0);
            }
            this.drawTrail(graphics, this.curFrame);
            if (this.mirrored == 0) {
                this.drawCurrent(graphics, screenX + this.flashFrame, screenY + this.altitude);
            } else {
                // Mirrored frames use transform 2, the same value drawTrail records for them.
                drawFrameParts(graphics, screenX + this.flashFrame, screenY + this.altitude,
						this.curFrame, this.image, 2);
            }
            // Status effects tick here, so they advance once per draw in game mode 2.
            if (Game.gameMode == 2) {
                this.drawStatusEffects(graphics, screenX, screenY);
            }
        }
    }

    /**
     * Acts on every real actor of pushTargetType whose position lies in the pushRadius square
     * around the push point. pushDir 0 pulls it toward the point and any other value pushes it
     * away. pushAxis 0 acts on both axes, 1 on X only and 2 on Y only.
     */
    private void pushNearby() {
        if (this.hasPushEffect) {
            for (int i = 0; i < Game.actors.size(); ++i) {
                final AnimatedSprite sprite;
                if ((sprite = (AnimatedSprite)Game.actors.elementAt(i)) != null && sprite.isEffect == 0) {
                    final Actor target = (Actor)sprite;
                    if (target.actorType == this.pushTargetType && Game.rectsOverlap(Game.cameraX + target.offsetX, Game.cameraY + target.offsetY, 1, 1,
							Game.cameraX + this.pushTargetX - this.pushRadius, Game.cameraY + this.pushTargetY - this.pushRadius,
							this.pushRadius * 2, this.pushRadius * 2)) {
                        final int prevX  = target.offsetX;
                        final int prevY  = target.offsetY;
                        // roleId 0 targets are moved directly with no collision check, then
                        // the canvas occupancy is updated from the old position. Other targets go
                        // through moveBy with its movement check.
                        if (target.roleId == 0) {
                            // A dead zone of pushStep around the point stops the move. Example:
                            // point 100, step 4 and actor at 90 go 94, 98, then stop because 98 is
                            // not below 96.
                            if (target.offsetX < this.pushTargetX - this.pushStep && (this.pushAxis == 0 || this.pushAxis == 1)) {
                                if (this.pushDir == 0) {
                                    target.offsetX += this.pushStep;
                                } else {
                                    target.offsetX -= this.pushStep;
                                }
                            }
                            if (target.offsetX > this.pushTargetX + this.pushStep && (this.pushAxis == 0 || this.pushAxis == 1)) {
                                if (this.pushDir == 0) {
                                    target.offsetX -= this.pushStep;
                                } else {
                                    target.offsetX += this.pushStep;
                                }
                            }
                            if (target.offsetY < this.pushTargetY - this.pushStep && (this.pushAxis == 0 || this.pushAxis == 2)) {
                                if (this.pushDir == 0) {
                                    target.offsetY += this.pushStep;
                                } else {
                                    target.offsetY -= this.pushStep;
                                }
                            }
                            if (target.offsetY > this.pushTargetY + this.pushStep && (this.pushAxis == 0 || this.pushAxis == 2)) {
                                if (this.pushDir == 0) {
                                    target.offsetY -= this.pushStep;
                                } else {
                                    target.offsetY += this.pushStep;
                                }
                            }
                            if (target.roleId == 0) {
                                XMidlet.canvas.moveOccupancy(target.offsetX, target.offsetY, prevX, prevY);
                            }
                        } else {
                            if (target.offsetX < this.pushTargetX - this.pushStep && (this.pushAxis == 0 || this.pushAxis == 1)) {
                                if (this.pushDir == 0) {
                                    // moveBy numbering here: 3 adds to X and 1 adds to Y, matching
                                    // the direct moves above.
                                    target.moveBy(3, this.pushStep, true);
                                } else {
                                    target.moveBy(2, this.pushStep, true);
                                }
                            }
                            if (target.offsetX > this.pushTargetX + this.pushStep && (this.pushAxis == 0 || this.pushAxis == 1)) {
                                if (this.pushDir == 0) {
                                    target.moveBy(2, this.pushStep, true);
                                } else {
                                    target.moveBy(3, this.pushStep, true);
                                }
                            }
                            if (target.offsetY < this.pushTargetY - this.pushStep && (this.pushAxis == 0 || this.pushAxis == 2)) {
                                if (this.pushDir == 0) {
                                    target.moveBy(1, this.pushStep, true);
                                } else {
                                    target.moveBy(0, this.pushStep, true);
                                }
                            }
                            if (target.offsetY > this.pushTargetY + this.pushStep && (this.pushAxis == 0 || this.pushAxis == 2)) {
                                if (this.pushDir == 0) {
                                    target.moveBy(0, this.pushStep, true);
                                } else {
                                    target.moveBy(1, this.pushStep, true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 0 when mirrored and 1 otherwise. setCarry uses it as the carried actor's mirrored value.
     */
    public final int getFacing() {
        if (this.mirrored == 1) {
            return 0;
        }
        return 1;
    }

    private void drawStatusEffects(final Graphics graphics, final int screenX, final int screenY) {
        // The i-- after a removal keeps the loop from skipping the next effect.
        for (int i = 0; i < this.statusEffects.size(); ++i) {
            final Item effect;
            switch ((effect = (Item)this.statusEffects.elementAt(i)).kind) {
            case 11:
            case 2:
            case 3: {
                // Damage-over-time types tick only every period-th frame and never take health to 0
                // or below, because the tick is skipped unless health exceeds it. period must be
                // non-zero for these types.
                if (effect.remaining % effect.period == 0 && this.health > effect.amount) {
					this.health -= effect.amount;
                    Game.spawnNumber(0, this.offsetX, this.offsetY, effect.amount, 0, 0);
                    break;
                }
                break;
            }
            // Kinds 8 and 10 force frame 2 while active.
            case 8:
            case 10: {
                this.setFrame(2);
                break;
            }
            }
			effect.remaining--;
            // The icon shows only for the first ticks after the effect starts and rises one pixel
            // per tick. Example: duration 50 shows it while remaining runs 49 down to 41.
            if (effect.remaining > effect.duration - 10) {
                Game.drawText(graphics, effect.name, screenX - GameCanvas.charWidth, screenY + i * GameCanvas.cellSize - (effect.duration - effect.remaining), 0);
            }
            if (effect.remaining <= 0) {
                if (effect.kind == 15) {
					this.shieldBonus = 0;
                }
                this.statusEffects.removeElementAt(i--);
            }
        }
    }

    public final void addStatus(final int effectId, final int duration) {
        // Accepts ids from 0 through Item.data.count inclusive.
        if (effectId < 0 || !(effectId <= Item.data.count)) {
            return;
        }
        // A new effect gets a duration, with clampDuration turning a non-positive one into 1. An
        // existing effect is refreshed, not stacked, and a duration of 0 leaves its timers alone.
        if (!this.hasStatus(effectId)) {
            final Item effect = new Item(effectId);
            final int clamped;
            if ((clamped = clampDuration(effectId, duration)) != 0) {
				effect.remaining  = clamped;
				effect.duration = clamped;
            }
            this.statusEffects.addElement(effect);
            return;
        }
        for (int i = 0; i < this.statusEffects.size(); ++i) {
            final Item existing;
            if ((existing = (Item)this.statusEffects.elementAt(i)).statusId == effectId && duration != 0) {
                final int clamped = clampDuration(effectId, duration);
				existing.remaining  = clamped;
				existing.duration = clamped;
            }
        }
    }

    /**
     * Any duration of 0 or less becomes 1.
     */
    private static int clampDuration(final int effectId, final int duration) {
        int result;
        if (duration > 0) {
            result = duration;
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Removes every status effect with the given id from this actor.
     */
    public final void removeStatus(final int effectId) {
        for (int i = 0; i < this.statusEffects.size(); ++i) {
            if (((Item)this.statusEffects.elementAt(i)).statusId == effectId) {
                this.statusEffects.removeElementAt(i--);
            }
        }
    }

    private boolean hasStatus(final int effectId) {
        for (int i = 0; i < this.statusEffects.size(); ++i) {
            if (((Item)this.statusEffects.elementAt(i)).statusId == effectId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Status 13 adds 2 to the movement step.
     */
    private int getRegenBonus() {
        if (!this.affectedByStatus) {
            return 0;
        }
        if (this.hasStatus(13)) {
            return 2;
        }
        return 0;
    }

    private int getShieldAmount() {
        if (!this.affectedByStatus) {
            return 0;
        }
        // Only the first status 14 or 17 counts. Its amount is capped at vitality - vitality/5, so
        // the step keeps at least a fifth of vitality before the regen bonus.
        for (int i = 0; i < this.statusEffects.size(); ++i) {
            final Item effect;
            if ((effect = (Item)this.statusEffects.elementAt(i)).kind == 14 || effect.kind == 17) {
                if (effect.amount >= this.vitality) {
                    return this.vitality - this.vitality / 5;
                }
                return effect.amount;
            }
        }
        return 0;
    }

    private boolean isControllable() {
        // Menus, dialogs, pausing and open panels block control only in game mode 2. A status with
        // forbidsAction 1 blocks it in every mode.
        if (Game.gameMode == 2) {
            if (Game.menuOpen || Dialog.stack.size() > 0) {
                return false;
            }
            if (this.paused) {
                return false;
            }
            if (MenuPanel.panels.size() > 0) {
                return false;
            }
        }
        for (int i = 0; i < this.statusEffects.size(); ++i) {
            if (((Item)this.statusEffects.elementAt(i)).forbidsAction == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any status with forbidsAttack 1 blocks attacking.
     */
    public final boolean canAttack() {
        for (int i = 0; i < this.statusEffects.size(); ++i) {
            if (((Item)this.statusEffects.elementAt(i)).forbidsAttack == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Also requires no pending menu and a controllable actor.
     */
    public final boolean canUseItem() {
        return !this.itemsForbidden() && Game.pendingMenu == -1 && this.isControllable();
    }

    /**
     * True while one of this actor's statuses forbids items (its forbidsItems is 1).
     */
    final boolean itemsForbidden() {
        for (int i = 0; i < this.statusEffects.size(); ++i) {
            if (((Item)this.statusEffects.elementAt(i)).forbidsItems == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true while status 4 is active; it doubles the damage this actor
     * takes.
     */
    private boolean hasAttackBuff() {
        if (this.hasStatus(4)) {
            return true;
        }
        return false;
    }

    /**
     * True while canGuard is set with health left, or under status 7. handleHit then skips the
     * reset and the hurt reaction.
     */
    private boolean isBusy() {
        if (this.canGuard && this.health > 0) {
            return true;
        }
        if (this.hasStatus(7)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true while status 9 is active; it makes
     * {@link #setDirection(int)} rotate the requested direction.
     */
    private boolean isSlowed() {
        if (this.hasStatus(9)) {
            return true;
        }
        return false;
    }

    /**
     * Status 6 replaces incoming damage with a random value between 1 and 10 in handleHit.
     */
    private boolean isConfused() {
        if (this.hasStatus(6)) {
            return true;
        }
        return false;
    }

    private void takeDamage(final int amount) {
        // Only actorType 0 and 1 lose health. Health is floored at 0.
        if (this.actorType == 1 || this.actorType == 0) {
			this.health -= amount;
			this.recentDamage += amount;
			this.damageMultiplier = 1;
            if (this.actorType == 0) {
                Game.comboTimer = 0;
            }
            // actorType 1 hits also shake the screen for 25 ticks.
            if (this.actorType == 1) {
                Game.shakeTime = 25;
                ++Game.shakeCount;
                // Game.mainActor's frame index restarts with the shake.
                Game.mainActor.frameIndex = 0;
            }
        }
        if (this.health < 0) {
			this.health = 0;
        }
    }

    /**
     * Negative amounts are ignored. Example: health 95, maxHealth 100 and heal 10 give 100, and
     * recentDamage drops by 10, not below 0.
     */
    private void heal(final int amount) {
        if (amount < 0) {
            return;
        }
		this.health += amount;
        if (this.recentDamage > 0) {
			this.recentDamage -= amount;
        }
        if (this.recentDamage < 0) {
			this.recentDamage = 0;
        }
        if (this.health > this.maxHealth) {
			this.health = this.maxHealth;
        }
    }

    /**
     * Negative amounts are ignored and mana is capped at maxMana.
     */
    private void restoreMana(final int amount) {
        if (amount < 0) {
            return;
        }
		this.mana += amount;
        if (this.mana > this.maxMana) {
			this.mana = this.maxMana;
        }
    }

    /**
     * Takes one step toward the current waypoint per call, only in sequence 0 or 1 or with
     * forceMove set.
     */
    private void advanceWaypoints() {
        if (this.waypoints.size() > 0 && (this.seqIndex == 1 || this.seqIndex == 0 || this.forceMove)) {
            final int[] point;
            boolean reached = this.moveAlongPath((point = (int[])this.waypoints.elementAt(this.waypointIndex))[0], point[1]);
            // Three or more calls without movement count the waypoint as reached, so a blocked
            // path cannot stall the list forever.
            if (this.pathLastX == this.offsetX && this.pathLastY == this.offsetY) {
				this.stuckCount++;
                if (this.stuckCount > 2) {
                    reached = true;
                }
            }
            if (this.pathLastX != this.offsetX) {
				this.pathLastX = this.offsetX;
            }
            if (this.pathLastY != this.offsetY) {
				this.pathLastY = this.offsetY;
            }
            // Past the last waypoint the list is emptied rather than looped.
            if (reached) {
				this.waypointIndex++;
                if (this.waypointIndex >= this.waypoints.size()) {
					this.waypointIndex = 0;
                    this.waypoints.removeAllElements();
                }
            }
        }
    }

    public final void clearWaypoints() {
        this.waypoints.removeAllElements();
		this.waypointIndex = 0;
    }

    /**
     * actorType 1 actors can be targeted only in sequence 0 or 1 and while not held.
     */
    public final boolean canBeTargeted() {
        if (this.actorType == 1) {
            if (this.seqIndex == 0 || this.seqIndex == 1) {
                if (!this.isHeld) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Y uses the step as tolerance; X uses it only on the left side. roleId 0 moves through
     * the canvas, whose numbering mirrors moveInDirection: canvas 0 is down here. Returns true,
     * setting state 0, only when no axis needs a move.
     */
    private boolean moveAlongPath(final int targetX, final int targetY) {
        int movingDown = 1;
        int movingUp = 1;
        int movingLeft = 1;
        int movingRight = 1;
		this.state = 1;
        final int step = this.getStep();
        // Example: step 4, offsetY 10 and targetY 16 move once (14 is below 16). At 14 neither Y
        // test passes, so Y is done.
        if (this.offsetY + step < targetY) {
            if (this.roleId == 0) {
                XMidlet.canvas.moveActor(this, 0, false);
            } else {
                this.moveInDirection(1);
            }
        } else {
            movingDown = 0;
        }
        if (this.offsetY - step > targetY) {
            if (this.roleId == 0) {
                XMidlet.canvas.moveActor(this, 1, false);
            } else {
                this.moveInDirection(0);
            }
        } else {
            movingUp = 0;
        }
        if (this.offsetX < targetX) {
            if (this.roleId == 0) {
                XMidlet.canvas.moveActor(this, 2, false);
                this.setDirection(2);
            } else {
                this.moveInDirection(3);
            }
        } else {
            movingRight = 0;
        }
        if (this.offsetX - step > targetX) {
            if (this.roleId == 0) {
                XMidlet.canvas.moveActor(this, 3, false);
                this.setDirection(3);
            } else {
                this.moveInDirection(2);
            }
        } else {
            movingLeft = 0;
        }
        // Non-hero actors face their target horizontally after moving. Slowed actors have that
        // direction rotated by setDirection.
        if (this.roleId != 0) {
            if (this.offsetX < targetX) {
                this.setDirection(2);
            } else {
                this.setDirection(3);
            }
        }
        if (movingRight == 0 && movingLeft == 0 && movingUp == 0 && movingDown == 0) {
			this.state = 0;
            return true;
        }
        return false;
    }

    /**
     * Rises while bounceCount is below maxBounces, halving bounceVelocity down to 1, then falls
     * while doubling it. Landing resets velocity to 4 and, with settle, enters state 5. Example:
     * velocity 8 and maxBounces 2 go -8, -12, -10, -6, then land.
     */
    private void doPullback(final boolean animate, final boolean settle) {
        if (this.bounceCount < this.maxBounces) {
            if (animate) {
                this.setFrame(4);
            }
			this.altitude -= this.bounceVelocity;
            if (this.bounceVelocity > 1) {
				this.bounceVelocity /= 2;
            }
        } else {
            if (animate) {
                this.setFrame(5);
            }
			this.altitude += this.bounceVelocity;
			this.bounceVelocity *= 2;
        }
		this.bounceCount++;
        if (this.altitude >= 0 || this.bounceVelocity <= 0) {
			this.isBouncing = false;
			this.altitude = 0;
			this.landingTicks = 0;
			this.bounceVelocity = 4;
            if (settle) {
				this.state = 5;
            }
        }
    }

    private void pullback(final boolean animate) {
        // animate also decides settling.
        this.doPullback(animate, animate);
    }

    private void startPullback() {
        // Animated and settling.
        this.pullback(true);
    }

    private void doSlide() {
        // Rises for two ticks, then falls with doubling speed. Example: velocity 4 goes -4, -6,
        // -5, -3, then lands. A landing actor with keepRunning and health returns to state 0, and
        // any other goes to death state 6.
        if (this.landingTicks < 2) {
            this.setFrame(4);
			this.altitude -= this.bounceVelocity;
            if (this.bounceVelocity > 1) {
				this.bounceVelocity /= 2;
            }
        } else {
            this.setFrame(5);
            this.altitude += this.bounceVelocity;
            this.bounceVelocity *= 2;
        }
        if (this.altitude >= 0) {
			this.altitude = 0;
            if (this.keepRunning && this.health > 0) {
				this.state = 0;
                this.endAction();
            } else {
				this.state = 6;
            }
        }
		this.landingTicks++;
    }

    /**
     * After deathFrames ticks an invincible actorType 0 actor runs the over script once (the flag is
     * cleared). Other invincible actors are marked dead and spawn effects once. A non-invincible
     * actor recovers to state 0 instead.
     */
    private void updateDeath() {
        ++this.deathTick;
        if (this.deathTick >= this.deathFrames) {
			this.deathTick = 0;
            if (this.isInvincible) {
                if (this.actorType == 0) {
                    if (Game.showGameOver) {
                        Game.runScript("/over.ms");
                        Game.showGameOver = false;
                    }
                    // Hero knockback is stopped while the game-over path waits.
                    Game.heroes[0].knockback = 0;
                    return;
                }
                if (!this.dead) {
					this.dead = true;
                    this.spawnEffects(5);
                    return;
                }
            } else {
				this.hitCount = 0;
				this.state = 0;
                if (this.roleId == 0) {
					this.stunTimer = 6;
                }
                // A recovering actor plays sequence 4 and loses all knockback.
                this.playFrom(4);
				this.knockback  = 0;
				this.knockbackY = 0;
            }
        }
    }

    /**
     * Moves this actor by its current knockback in {@code direction}; for the
     * first actor types the move goes through the canvas, otherwise it is
     * checked against the map directly.
     */
    private void applyKnockback(byte direction) {
        // For roleId below 3, a vertical direction is first turned into the horizontal one
        // matching the mirrored flag, and a negative knockback flips left and right. Within this
        // branch only roleId 0 actually moves, through the canvas.
        if (this.roleId < 3) {
            if ((direction == 0 || direction == 1) && this.mirrored == 0) {
                direction = 2;
            }
            if ((direction == 0 || direction == 1) && this.mirrored == 1) {
                direction = 3;
            }
            if (this.knockback < 0) {
                if (direction == 2) {
                    direction = 3;
                } else if (direction == 3) {
                    direction = 2;
                }
            }
            final int savedVitality = this.vitality;
			this.vitality = Math.abs(this.knockback);
            if (this.roleId == 0 && this.vitality != 0) {
                XMidlet.canvas.moveActor(this, direction, true);
                if (this.knockbackY != 0) {
					this.vitality = this.knockbackY;
                    if (this.knockbackY < 0) {
                        direction = 0;
                    } else {
                        direction = 1;
                    }
                    XMidlet.canvas.moveActor(this, direction, true);
                }
            }
			// The saved step comes back, so the knockback distance never leaks into later
			// movement.
			this.vitality = savedVitality;
            return;
        }
        // Actors with roleId 3 or more are moved only by a positive knockback on X. The move
        // is checked against both Game.canMoveDist and the map edges.
        if (this.knockback > 0 && Game.canMoveDist(this, direction, this.knockback) && this.canMoveInDir(direction, this.knockback)) {
            switch (direction) {
            case 2: {
						this.offsetX += this.knockback;
				this.drawX += this.knockback;
                break;
            }
            case 3: {
						this.offsetX -= this.knockback;
                 this.drawX -= this.knockback;
                break;
            }
            }
        }
        if (this.knockbackY != 0) {
            if (this.knockbackY < 0) {
                direction = 0;
            } else {
                direction = 1;
            }
            if (Game.canMoveDist(this, direction, this.knockbackY) && this.canMoveInDir(direction, this.knockbackY)) {
                switch (direction) {
                case 0: {
                     this.offsetY -= this.knockbackY;
                     this.drawY -= this.knockbackY;
                    break;
                }
                case 1: {
                     this.offsetY += this.knockbackY;
                     this.drawY += this.knockbackY;
                    break;
                }
                }
            }
        }
    }

    /**
     * Handles the end of the current animation sequence according to the
     * actor type and state.
     */
    public final void clampFrame() {
        // Acts only once frameIndex has run past the last frame. It jumps back to resetFrame,
        // clamped to the last frame.
        if (this.frameIndex >= this.frameCount) {
            if (this.resetFrame >= this.frameCount) {
				this.resetFrame = this.frameCount - 1;
            }
			this.frameIndex = this.resetFrame;
            switch (this.actorType) {
            case 0: {
                // roleId 1 and 2 of actorType 0 just loop.
                if (this.roleId == 1 || this.roleId == 2) {
                    break;
                }
                switch (this.state) {
                case 15: {
					this.state = 0;
                    if (this.altitude == 0) {
						// A grounded actor holds the last frame. An airborne one also holds it but
						// returns early, skipping cancelAction and the queuedState reset below.
						this.frameIndex = this.frameCount - 1;
                        if (this.knockback > 1) {
							this.knockback /= 2;
                        }
                        if (this.knockback <= 1) {
							this.state = 0;
                        }
						this.showingDamage = false;
                        break;
                    }
					this.frameIndex = this.frameCount - 1;
                    return;
                }
                case 16: {
					this.state = 0;
					this.showingDamage = false;
                    break;
                }
                }
                // interrupt(true): an airborne actor in state 0, 1 or 7 that is not bouncing
                // starts falling in state 27.
                this.cancelAction();
                break;
            }
            case 1: {
                if (this.state == 20) {
                    // State 20 throws the actor off with a random facing. Example: velocity 50 and
                    // maxBounces 10 rise to -101 over 10 ticks, then fall 1, 2, 4 ... 64 and land
                    // 7 ticks later.
                    this.mirrored = (byte)Game.randomRange(0, 2);
					this.bounceCount = 0;
					this.knockback = 6;
					this.bounceVelocity = 50;
					this.maxBounces = 10;
					this.state = 4;
                    // X is clamped to 4 pixels inside 0 and tileWidth * tileCount.
                    if (this.offsetX > Game.tileWidth * Game.tileCount - 4) {
						this.offsetX = Game.tileWidth * Game.tileCount - 4;
                    }
                    if (this.offsetX < 4) {
						this.offsetX = 4;
                    }
                    break;
                }
                if (this.state == 17) {
					this.state = 0;
					this.showingDamage = false;
                    break;
                }
                break;
            }
            case 6:
            case 7: {
                // Types 6 and 7 with action 2 end dead on their last frame and can no longer act.
                if (this.action == 2 && this.frameCount > 1) {
					this.dead = true;
					this.canAct = false;
					this.frameIndex = this.frameCount - 1;
                    return;
                }
                if (this.imagePath.equals("/elshi.png")) {
                    if (this.action == 1) {
						this.dead = true;
                    }
					this.action = 0;
                }
                // Actor 6 in action 1 falls back to action 0 once no frame of sequence 1 overlaps
                // the first entry of Game.actors, which is cast to Actor.
                if (this.actorType == 6 && this.action == 1 && !this.overlapsHitbox(1, (Actor)Game.actors.elementAt(0), 1)) {
					this.action = 0;
                    break;
                }
                break;
            }
            case 8: {
				this.state = 0;
                break;
            }
            case 9: {
				this.dead = true;
                return;
            }
            case 10: {
				this.state = 0;
                break;
            }
            case 11: {
				this.state = 0;
                if (this.action == 2) {
					this.dead = true;
                    return;
                }
                break;
            }
            default: {
				this.frameIndex = this.resetFrame;
                if (this.fallbackType != -1) {
					this.actorType = this.fallbackType;
					this.action = this.defaultAction;
                    break;
                }
                break;
            }
            }
        }
        // State 0 always leaves no queued state.
        if (this.state == 0) {
			this.queuedState = -1;
        }
    }

    private void cancelAction() {
        this.interrupt(true);
    }

    /**
     * With onlyWhenIdle false, any airborne actor starts falling in state 27. With true, only idle
     * or moving non-bouncing ones do.
     */
    public final void interrupt(final boolean onlyWhenIdle) {
        if (this.altitude != 0 && (!onlyWhenIdle || ((this.state == 0 || this.state == 1 || this.state == 7) && !this.isBouncing))) {
			this.state = 27;
            this.fallAccel = 1;
        }
    }

    /**
     * False under status 12 or when canAct is cleared. Such actors are neither drawn nor hittable.
     */
    private boolean canActNow() {
        if (this.hasStatus(12)) {
            return false;
        }
        if (!this.canAct) {
            return false;
        }
        return true;
    }

    /**
     * Negates value for mirrored actors, turning a forward offset into the facing side.
     */
    public final int mirrorIfLeft(int value) {
        if (this.mirrored == 1) {
            value = -value;
        }
        return value;
    }

    /**
     * Clears the motion of an action. It does nothing once health is 0 or below, and a held actor
     * keeps its forcedMode.
     */
    private void endAction() {
        if (this.health <= 0) {
            return;
        }
        if (this.roleId == 0) {
            Game.flashCount = 0;
        }
        if (!this.isHeld) {
			this.forcedMode = 0;
        }
		this.isSpawned = false;
		this.hasPushEffect = false;
		this.isBouncing = false;
		this.recoilX = 0;
		this.recoilY = 0;
		this.knockback = 0;
		this.knockbackY = 0;
		this.idleTick = 0;
		this.counter = 0;
		this.animTick = 0;
		this.bounceCount = 0;
    }

    /**
     * Unlinks every holder whose carried actor has the given roleId.
     */
    private static void releaseCarried(final int id) {
        // Every holder of an actor with this roleId lets go and unlinks, freeing the carried actor
        // before it starts a new action.
        for (int i = 0; i < Game.actors.size(); ++i) {
            final AnimatedSprite sprite;
            if ((sprite = (AnimatedSprite)Game.actors.elementAt(i)) != null && sprite.isEffect == 0) {
                final Actor holder = (Actor)sprite;
                if (holder.carrier != null && holder.carrier.roleId == id) {
                    holder.carrier.isHeld = false;
                    holder.isLinked = false;
                    holder.carrier = null;
                }
            }
        }
    }
}
