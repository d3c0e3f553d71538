/*
 * Builds a unit's stats from row id of a static table that loadData must fill first. Each
 * constructor stores the id as a byte and runs loadStats with restore true, and setSkill fills the
 * skill fields afterwards.
 */
package unnamed;

public final class Unit {
int slot;
byte category;
byte id = -1;
byte queuedState ;
 byte state ;
 byte pushForce ;
 byte blockTimer ;
 int knockback ;
 byte idleFrames ;
 byte windup ;
 byte bounceVelocity ;
 byte maxBounces ;
 boolean flying ;
 byte deathFrames ;

 byte range ;
 boolean changed ;
int damage ;
 byte actionState ;
 byte target ;
int camp;
 byte skillId = -1;
 int skillPower ;
 byte skillChance = 100;
static DataTable data ;
 public Unit(int id)
{
    // The byte cast wraps ids above 127, so 200 becomes -56.
    this.id = (byte)id;
    load(id, null, 0);
}

 public Unit(int id, Actor actor)
{
    this.id = (byte)id;
    load(id, actor, 0);
}

 public Unit(int id, Actor actor, int slotPos)
{
    this.id = (byte)id;
    load(id, actor, slotPos);
}

public final void load(int id, Actor actor, int slotPos)
{
    loadStats(id, actor, slotPos, true);
}

public final void loadStats(int id, Actor actor, int slotPos, boolean restore)
{
    // loadStats never writes this.id, so changed is true whenever it is called with an id other
    // than the stored one. From the constructors, ids from -128 to 127 give false.
    if(id != this.id)
        changed = true;
    else
        changed = false;
    // Columns 2 to 18 are read, except 12, 13 and 15.
    queuedState = (byte)data.getInt(id, 2);
    state = (byte)data.getInt(id, 3);
    actionState = (byte)data.getInt(id, 4);
    pushForce = (byte)data.getInt(id, 5);
    blockTimer = (byte)data.getInt(id, 6);
    if(restore)
        knockback = data.getInt(id, 7);
    idleFrames = (byte)data.getInt(id, 8);
    windup = (byte)data.getInt(id, 9);
    bounceVelocity = (byte)data.getInt(id, 10);
    maxBounces = (byte)data.getInt(id, 11);
    flying = data.getBool(id, 14);
    deathFrames = (byte)data.getInt(id, 16);
    damage = data.getInt(id, 17);
    range = (byte)data.getInt(id, 18);
    if(actor != null)
    {
        damage += actor.getAttackPower();
        // A damage of 1 or less after the actor bonus is replaced by 10.
        if(damage <= 1)
            damage = 10;
        // A table value of -1 takes the actor's mirrored value, and 0 swaps mirrored 1 and 0. Any
        // other value is lowered by one, for example 3 becomes 2.
        switch(actionState)
        {
        case -1: 
            actionState = (byte)actor.mirrored;
            break;

        case 0:
            if(actor.mirrored == 1)
                actionState = 0;
            else
            if(actor.mirrored == 0)
                actionState = 1;
            break;

        default:
            actionState--;
            break;
        }
    }
    // Slot, target and camp, like knockback, are only set when restore is true.
    if(restore)
    {
        this.slot = slotPos;
        if(actor != null)
        {
            // An actor with roleId 0 always gets target 1, and any other actor copies its mode.
            if(actor.roleId == 0)
                target = 1;
            else
                target = actor.mode;
            camp = actor.seqIndex;
        }
    }
}

public final void setSkill(int skillId, int power, int chance)
{
    this.skillId = (byte)skillId;
    skillPower = power;
    skillChance = (byte)chance;
    // A power of 0 becomes 50, and a chance that is 0 or below after the byte cast becomes 100, so
    // 200 turns into -56 and then 100.
    if(skillPower == 0)
        skillPower = 50;
    if(skillChance <= 0)
        skillChance = 100;
}

public static void loadData(String dataPath)
{
    data = new DataTable(dataPath);
}

 
}
