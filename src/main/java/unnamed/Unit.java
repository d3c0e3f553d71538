package unnamed;

public final class Unit {
int slot;
byte category;
/**
 * A value of -1 means no unit id. Ids are stored as byte, so values above 127 wrap negative.
 */
byte id = -1;
byte attack ;
 byte defense ;
 byte hit ;
 byte dodge ;
 int hp ;
 byte mp ;
 byte strength ;
 byte agility ;
 byte intellect ;
 boolean flying ;
 byte critRate ;

 byte range ;
 boolean changed ;
int delay ;
 byte actionState ;
 byte target ;
int camp;
 byte skillId = -1;
 int skillPower ;
 byte skillChance = 100;
static DataTable data ;
 public Unit(int id)
{
    this.id = (byte)id;
    load(id, null, 0);
}

 public Unit(int id, Actor bindIcon)
{
    this.id = (byte)id;
    load(id, bindIcon, 0);
}

 public Unit(int id, Actor bindIcon, int slotPos)
{
    this.id = (byte)id;
    load(id, bindIcon, slotPos);
}

public final void load(int id, Actor bindIcon, int slotPos)
{
    loadStats(id, bindIcon, slotPos, true);
}

public final void loadStats(int id, Actor bindIcon, int slotPos, boolean restoreHp)
{
    // The constructors set this.id first, so changed is false for them. loadStats never updates
    // this.id itself.
    if(id != this.id)
        changed = true;
    else
        changed = false;
    // Table values are cast to byte, so anything outside -128..127 wraps.
    attack = (byte)data.getInt(id, 2);
    defense = (byte)data.getInt(id, 3);
    actionState = (byte)data.getInt(id, 4);
    hit = (byte)data.getInt(id, 5);
    dodge = (byte)data.getInt(id, 6);
    if(restoreHp)
        hp = data.getInt(id, 7);
    mp = (byte)data.getInt(id, 8);
    strength = (byte)data.getInt(id, 9);
    agility = (byte)data.getInt(id, 10);
    intellect = (byte)data.getInt(id, 11);
    flying = data.getBool(id, 14);
    critRate = (byte)data.getInt(id, 16);
    delay = data.getInt(id, 17);
    range = (byte)data.getInt(id, 18);
    if(bindIcon != null)
    {
        delay += bindIcon.getAttackPower();
        // A delay of 1 or less after the icon bonus is replaced by 10.
        if(delay <= 1)
            delay = 10;
        // A table value of -1 takes the icon's mirrored value, and 0 swaps mirrored 1 and 0. Any
        // other value is lowered by one, for example 3 becomes 2.
        switch(actionState)
        {
        case -1: 
            actionState = (byte)bindIcon.mirrored;
            break;

        case 0: // '\0'
            if(bindIcon.mirrored == 1)
                actionState = 0;
            else
            if(bindIcon.mirrored == 0)
                actionState = 1;
            break;

        default:
            actionState--;
            break;
        }
    }
    // Slot, target and camp, like hp, are only set when restoreHp is true.
    if(restoreHp)
    {
        this.slot = slotPos;
        if(bindIcon != null)
        {
            if(bindIcon.roleId == 0)
                target = 1;
            else
                target = bindIcon.mode;
            camp = bindIcon.seqIndex;
        }
    }
}

public final void setSkill(int skillId, int power, int chance)
{
    this.skillId = (byte)skillId;
    skillPower = power;
    skillChance = (byte)chance;
    // A power of 0 becomes 50. Chance is cast to byte first, so 200 wraps to -56 and is then
    // replaced by 100.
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
