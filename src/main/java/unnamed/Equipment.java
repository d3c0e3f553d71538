/*
 * Builds item objects from rows of a shared data table and decides what happens when one is used
 * or worn. The static loadData must run before any constructor, because most fields are read from
 * dataTable by row id and column number. Wearing goes through applyToPlayer, which swaps the
 * occupant of Game.equipped, adds or subtracts stats via applyBonusStats, re-evaluates the set
 * bonus held in Game.activeSetId and rebuilds the two static totals. The inventory helpers keep
 * Game.inventory as a Vector of Equipment, stacked by id. describe renders the same row data as
 * brace-delimited markup with '|' line breaks.
 */
package unnamed;

import java.util.Vector;

/**
 * Item model built from one data-table row. Equipped items also feed set-bonus and hotbar
 * bookkeeping through the shared state in Game.
 */
public final class Equipment {
    /**
     * Shared by every instance and null until loadData runs, so building or describing an item
     * before then dereferences null.
     */
    static DataTable dataTable;
    /**
     * Four rarity names indexed by tierIndex; describe prints tierNames[tierIndex] for wearable
     * items.
     */
    static String[] tierNames = { "下级", "中级", "上级", "最上级" };
    // 装备槽位
    static String[] slotNames = { "肩部", "身体", "腿部", "\u976f\u5b50", "腰带", 
                "手镯", "项链", "戒指", "称号", "武器" };
    
    int id;
    String name;
    int slot;
    int requiredLevel;
    int hpPercent;
    int mpPercent;
    int hpBonus;
    int mpBonus;
    int maxHp;
    int maxMp;
    int strength;
    int agility;
    int intellect;
    int spirit;
    int effectId;
    int removedStatusId;
    int effectDuration;
    int defense;
    int attack;
    int speed;
    int evasion;
    int setId;
    int setBonusIndex;
    int icon;
    int vitality;
    int charm;
    /**
     * Column 26; it shifts the name's style code in describe and weights tierIndex in defenseValue
     * and attackValue.
     */
    int tier;
    /**
     * Column 19; addToInventory stacks a new copy only when this is above 1.
     */
    int maxStack;
    /**
     * Starts at 1; useCharge counts it down, and the item leaves the inventory when it reaches 0.
     */
    int stackCount;
    /**
     * Not read from the table. When positive, describe prints a '+' prefix and an ignore line, and
     * applyToPlayer folds it into totalAttack or totalDefense.
     */
    int ignoreAmount;
    /**
     * Random rarity roll, forced to 0 for items that cannot be worn; getScaled receives it as the
     * scaling level.
     */
    int tierIndex;
    /**
     * Hotbar slot this item is bound to, or -1; Hotbar keeps it in step with Hotbar.slots.
     */
    byte boundSlot = -1;
    /**
     * Half-open column range [3, 18) that describe lists as bonus lines; column 18 itself is
     * printed separately.
     */
    static int minBonusIndex = 3;
    static int maxBonusIndex = 18;
    /**
     * Half-open column range [3, 18) that describeSetBonus reads from the set-bonus row.
     */
    static int minExtraIndex = 3;
    static int maxExtraIndex = 18;
    /**
     * Both sums are rebuilt from scratch in applyToPlayer after each equip, not updated
     * incrementally.
     */
    public static int totalDefense;
    public static int totalAttack;
     
    /**
     * Reads columns 1 to 26 of row id unscaled, so the twelve stat fields reflect tierIndex only
     * after refreshStats runs.
     */
    public Equipment(int id) {
        this.id = id;
        slot = dataTable.getInt(id, 1);
        requiredLevel = dataTable.getInt(id, 2);
        hpPercent = dataTable.getInt(id, 3);
        mpPercent = dataTable.getInt(id, 4);
        hpBonus = dataTable.getInt(id, 5);
        mpBonus = dataTable.getInt(id, 6);
        
        maxHp = dataTable.getInt(id, 7);
        maxMp = dataTable.getInt(id, 8);
        strength = dataTable.getInt(id, 9);
        agility = dataTable.getInt(id, 10);
        intellect = dataTable.getInt(id, 11);
        spirit = dataTable.getInt(id, 12);
        defense = dataTable.getInt(id, 13);
        attack = dataTable.getInt(id, 14);
        speed = dataTable.getInt(id, 15);
        evasion = dataTable.getInt(id, 16);
        
        vitality = dataTable.getInt(id, 17);
        charm = dataTable.getInt(id, 18);
        maxStack = dataTable.getInt(id, 19);
        setId = dataTable.getInt(id, 20);
        setBonusIndex = dataTable.getInt(id, 21);
        icon = dataTable.getInt(id, 22);
        effectId = dataTable.getInt(id, 23);
        removedStatusId = dataTable.getInt(id, 24);
        effectDuration = dataTable.getInt(id, 25);
        
        tier = dataTable.getInt(id, 26);
        name = dataTable.getString(0, id);
        boundSlot = -1;
        stackCount = 1;
        // The roll happens for every instance, including the temporary ones built by
        // applyItemStats; their stats are unaffected because the constructor does not scale.
        tierIndex = Game.randomRange(0, tierNames.length);
        if (!isWearable()) {
            tierIndex = 0;
        }
    }
    
    /**
     * Must run before any Equipment is built or described.
     */
    public static void loadData(String tableData) {
        dataTable = new DataTable(tableData);
    }
    
    // 描述物品
    // 参数m: 为1时第19项数值除以10
    public final String describe(int m) {
        String s = "";
        // isWearable limits slot to 4 through 13 without 12, so slot - 4 stays within the ten
        // slotNames entries.
        if (isWearable()) {
            // 槽位名称
            String sName = slotNames[slot - 4];
            s = new StringBuffer().append("{").append('=').append("[").append(sName).append("]}").toString();
        }
        String countStr = "";
        if (ignoreAmount > 0) {
            countStr = new StringBuffer().append("+").append(ignoreAmount).toString();
        }
        char color = (char)(5 + tier + 0x30); // tier 0, 1, 2, 3...
        String result = new StringBuffer().append("{").append(color).append(countStr).append(name).append("}").append(s).append("|").toString();
        int symbol = 0x3e;
        // Rarity picks the style code for the tier-name line; indices 2 and 3 end up with the same
        // code.
        switch (tierIndex) { // tier rarity
            case 0 : symbol = 0x3e; break;
            case 1 : symbol = 0x3f; break;
            case 2 : symbol = 0x40;
            case 3 : symbol = 0x40; break;
            default : break;
        }
        if (isWearable()) {
            color = (char)symbol;
            result = new StringBuffer().append(result).append("{").append(color).append("  ").append(tierNames[tierIndex]).append("}|").toString();
        }
        if (requiredLevel > 0) {
            // The requirement line appears only while the first hero's tier is below
            // requiredLevel.
            if (Game.heroes[0].tier < requiredLevel) {
                // tier - level requirement
                result = new StringBuffer().append(result).append("{4  ").append(requiredLevel).append(dataTable.getLabel(3)).append("}|").toString();
            }
        }
        if (ignoreAmount > 0) {
            // Slot 13 items print their ignore amount through defenseValue and all others through
            // attackValue; both formulas give the same number.
            if (slot == 13) {
                String label = "无视防御";
                result = new StringBuffer().append(result).append("{").append('<').append("  ").append(label).append(defenseValue(ignoreAmount)).append("}|").toString();
            } else {
                String label = "无视攻击";
                result = new StringBuffer().append(result).append("{").append('<').append("  ").append(label).append(attackValue(ignoreAmount)).append("}|").toString();
            }
        }
        // Each nonzero scaled column from 3 to 17 is listed under the label one column further on;
        // for example, column 7 uses label 8.
        for (int i = minBonusIndex; i < maxBonusIndex; i++) {
            int value;
            if ((value = dataTable.getScaled(id, i, tierIndex)) != 0) {
                String bName = dataTable.getLabel(i + 1);
                symbol = 0; // adds 0x30 = '0'...
                result = new StringBuffer().append(result).append(bName).append("{").append((char)(symbol + 0x30)).append(value).append("}|").toString();
            }
        }
        int bPower = dataTable.getScaled(id, 18, tierIndex);
        if (bPower != 0) {
            String name = dataTable.getLabel(19);
            symbol = 0; // adds 0x30 = '0'...
            // With m == 1, column 18 is shown in tenths rounded down but never below 1: 25 shows
            // as 2 and 7 shows as 1.
            if (m == 1) {
                bPower /= 10;
                if (bPower <= 0) {
                    bPower = 1;
                }
            }
            result = new StringBuffer().append(result).append(name).append("{").append((char)(symbol + 0x30)).append(bPower).append("}|").toString();
        }
        // Set items append the text of their bonus row, found through setBonusIndex.
        if (setId > 0) {
            result = new StringBuffer().append(result).append("|[").append(dataTable.getLabel(22)).append("]|").append(describeSetBonus(setBonusIndex)).toString();
        }
        return result;
    }

    /**
     * The parameter is a row id, and its values are read unscaled. The colour depends on whether
     * any set bonus is active, not on whether this item's set is the active one.
     */
    private static String describeSetBonus(int id) {
        String result = "";
        int opt = 60;
        // 套装效果未激活时换用另一种颜色
        if (Game.activeSetId < 0) {
            opt = 65;
        }
        for (int i = minExtraIndex; i < maxExtraIndex; i++) {
            int value;
            if ((value = dataTable.getInt(id, i)) != 0) {
                String sName = dataTable.getLabel(i + 1);
                result = new StringBuffer().append(result).append("{").append((char)opt).append(sName).append(value).append("}|").toString();
            }
        }
        return result;
    }

    /**
     * Returns the row ids whose column 20 equals id, or null when there are none, so an id of 0 or
     * less always yields null. Vector holds only objects, so each row index is wrapped in a
     * one-element array and unwrapped afterwards.
     */
    private static int[] findSetMembers(int id) {
        Vector set = new Vector(); // let's start with an empty set...
        for (int i = 0; i < dataTable.rowCount; i++) {
            if (dataTable.getInt(i, 20) == id && id > 0) {
                set.addElement(new int[] { i }); // add equipment item i
            }
        }
        if (set.size() == 0) {
            return null;
        }
        int[] setArray = new int[set.size()];
        for (int i = 0; i < set.size(); i++) {
            setArray[i] = ((int[])set.elementAt(i))[0]; // convert...
        }
        return setArray;
    }

    /**
     * Both formulas are identical. For example, amount 3 with requiredLevel 10, tierIndex 2 and tier
     * 1 gives 3*10 + 2*1 = 32.
     */
    private int defenseValue(int amount) {
        return amount * requiredLevel + tierIndex * tier;
    }

    private int attackValue(int amount) {
        return amount * requiredLevel + tierIndex * tier;
    }

    /**
     * Only the first equipped item with a positive setId decides which set is checked. The bonus
     * applies only when the number of worn pieces of that set equals the number of table rows for
     * it: with 3 rows and 2 pieces worn, any active bonus is removed. Game.activeSetId stores the
     * bonus row id, so the stats subtracted later come from the same row that was added. The
     * method always returns false.
     */
    private static boolean updateSetBonus() {
        int bonus = -1;
        int j = -1;
        int[] set = null;
        for (int i = 0; i < Game.equipped.length; i++) {
            if (Game.equipped[i] != null) {
                if (Game.equipped[i].setId > 0) {
                    bonus = Game.equipped[i].setId;
                    j = i;
                    break;
                }
            }
        }
        int len = 0;
        int count = 0;
        if (bonus > 0) {
            set = findSetMembers(bonus);
            if (set != null) {
                len = set.length;
            }
            for (int i = 0; i < Game.equipped.length; i++) {
                if (Game.equipped[i] != null && Game.equipped[i].setId == bonus) {
                    count++;
                }
            }
            if (count <= 0 || count != len) {
                if (Game.activeSetId > 0) {
                    applyItemStats(Game.heroes[0], Game.activeSetId, -1);
                    Game.activeSetId = -1;
                }
            } else {
                int id = Game.equipped[j].setBonusIndex;
                // This bonus is already applied, and applying it again would add its stats twice.
                if (Game.activeSetId == id) {
                    return false;
                } else if (Game.activeSetId > 0) {
                    // 移除旧套装效果后应用新套装效果
                    applyItemStats(Game.heroes[0], Game.activeSetId, -1);
                    Game.activeSetId = id;
                    applyItemStats(Game.heroes[0], Game.activeSetId, 0);
                } else {
                    Game.activeSetId = id;
                    applyItemStats(Game.heroes[0], Game.activeSetId, 0);
                }
            }
        } else if (Game.activeSetId > 0) {
            // No set piece is worn any more, so the active bonus goes too.
            applyItemStats(Game.heroes[0], Game.activeSetId, -1);
            Game.activeSetId = -1;
        }
        return false;
    }
     
    public final boolean isWearable() {
        if (slot >= 4 && slot <= 13 && slot != 12) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Overwrites the twelve stat fields that the constructor read unscaled with values scaled by
     * tierIndex. Calling it again gives the same result, because it always reads from the table.
     */
    public final void refreshStats() {
        maxHp = dataTable.getScaled(id, 7, tierIndex);
        maxMp = dataTable.getScaled(id, 8, tierIndex);
        strength = dataTable.getScaled(id, 9, tierIndex);
        agility = dataTable.getScaled(id, 10, tierIndex);
        intellect = dataTable.getScaled(id, 11, tierIndex);
        spirit = dataTable.getScaled(id, 12, tierIndex);
        defense = dataTable.getScaled(id, 13, tierIndex);
        attack = dataTable.getScaled(id, 14, tierIndex);
        speed = dataTable.getScaled(id, 15, tierIndex);
        evasion = dataTable.getScaled(id, 16, tierIndex);
        vitality = dataTable.getScaled(id, 17, tierIndex);
        charm = dataTable.getScaled(id, 18, tierIndex);
    }

    // 在物品栏中找到绑定到指定槽位的物品索引
    // 参数: slot - 槽位
    // 返回: 物品索引，如果未找到返回-1
    public static int findInventoryIndex(int slot) {
        // Linear scan in which the first match wins.
        for (int i = 0; i < Game.inventory.size(); i++) {
            Equipment item = (Equipment) Game.inventory.elementAt(i);
            if (item.boundSlot == slot) {
                return i;
            }
        }
        return -1;
    }

    // 应用物品效果
    // 参数: player - 玩家, item - 物品
    public static void applyToPlayer(Actor player, Equipment item) {
        switch (item.slot) {
            case 0:
                // 恢复HP和MP
                player.health += item.hpBonus;
                player.mana += item.mpBonus;
                // 百分比恢复
                player.health += player.maxHealth * item.hpPercent / 100;
                player.mana += player.maxMana * item.mpPercent / 100;
                if (player.health > player.maxHealth) player.health = player.maxHealth;
                if (player.mana > player.maxMana) player.mana = player.maxMana;
                break;
            case 1:
                // 属性加成
                player.maxHealth += item.maxHp;
                player.maxMana += item.maxMp;
                player.defense += item.strength;
                player.attack += item.agility;
                player.speed += item.strength;
                player.evasion += item.agility;
                player.accuracy += item.intellect;
                player.blockChance += item.spirit;
                // Caps hold accuracy at 40 and blockChance at 30 after the increase.
                if (player.accuracy > 40) player.accuracy = 40;
                if (player.blockChance > 30) player.blockChance = 30;
                break;
            case 2:
                // 添加状态
                player.addStatus(item.effectId, item.effectDuration);
                break;
            case 3:
                // 移除状态
                player.removeStatus(item.removedStatusId);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // 穿戴装备，替换下的装备放回物品栏
                int slot = item.slot - 4;
                if (Game.equipped[slot] == null) {
                    Game.equipped[slot] = item;
                    applyBonusStats(player, item, 0);
                } else {
                    // The displaced item goes back to the inventory, and its bonuses are
                    // subtracted before the new item's are added, so the stats never count both.
                    addToInventory(Game.equipped[slot]);
                    applyBonusStats(player, Game.equipped[slot], -1);
                    Game.equipped[slot] = item;
                    applyBonusStats(player, item, 0);
                }
                // Evaluated after the slot change, because the swap may complete or break a set.
                updateSetBonus();
                // Reset first, then summed over every equipped item with a positive ignoreAmount.
                totalAttack = 0;
                totalDefense = 0;
                for (int i = 0; i < Game.equipped.length; i++) {
                    if (Game.equipped[i] != null && Game.equipped[i].ignoreAmount > 0) {
                        if (Game.equipped[i].slot == 13) {
                            totalDefense += Game.equipped[i].attackValue(Game.equipped[i].ignoreAmount);
                        } else {
                            totalAttack += Game.equipped[i].defenseValue(Game.equipped[i].ignoreAmount);
                        }
                    }
                }
                break;
        }
    }
    
    // 使用一次物品
    // 参数: itemIndex - 物品索引
    public static void useCharge(int itemIndex) {
        // Out-of-range indices are ignored. Spending the last charge removes the item, which
        // shifts later inventory indices down by one.
        if (itemIndex < 0 || itemIndex >= Game.inventory.size()) return;
        
        Equipment item = (Equipment) Game.inventory.elementAt(itemIndex);
        if (item.stackCount > 0) {
            item.stackCount--;
            if (item.stackCount <= 0) Game.inventory.removeElementAt(itemIndex); // lose the item
        }
    }
    
    // 应用物品属性
    // 参数: player - 玩家, itemId - 物品ID, isEquipping - 0=应用, -1=移除
    private static void applyItemStats(Actor player, int id, int isEquipping) {
        // The row is read into a temporary object whose stats are unscaled, so adding and later
        // removing the same row cancel exactly.
        applyBonusStats(player, new Equipment(id), isEquipping);
    }
    
    // 应用装备属性加成
    // 参数: player - 玩家, equipment - 装备, isEquipping - 0=应用, -1=移除
    private static void applyBonusStats(Actor player, Equipment equipment, int isEquipping) {
        // Any value of 0 or above adds; only a negative value subtracts.
        if (isEquipping >= 0) {
            player.maxHealth += equipment.maxHp;
            player.maxMana += equipment.maxMp;
            player.accuracy += equipment.intellect;
            player.blockChance += equipment.spirit;
            player.defense += equipment.defense;
            player.attack += equipment.attack;
            player.speed += equipment.speed;
            player.evasion += equipment.evasion;
            player.vitality += equipment.vitality;
            return;
        }
        player.maxHealth -= equipment.maxHp;
        player.maxMana -= equipment.maxMp;
        player.accuracy -= equipment.intellect;
        player.blockChance -= equipment.spirit;
        player.defense -= equipment.defense;
        player.attack -= equipment.attack;
        player.speed -= equipment.speed;
        player.evasion -= equipment.evasion;
        player.vitality -= equipment.vitality;
        
        // Clamped only on removal, because only a lowered maximum can leave health or mana above
        // it.
        if (player.health > player.maxHealth) {
            player.health = player.maxHealth;
        }
        if (player.mana > player.maxMana) {
            player.mana = player.maxMana;
        }
    }
     
    // 添加物品到物品栏
    // 参数: itemId - 物品ID, count - 数量
    public static void addItems(int itemId, int count) {
        // A count of 0 or less still adds one item.
        if (count <= 0) count = 1;
        for (int i = 0; i < count; i++) {
            addItem(itemId);
        }
    }
    
    // 添加单个物品
    // 参数: itemId - 物品ID
    public static void addItem(int itemId) {
        Equipment item = new Equipment(itemId);
        addToInventory(item);
    }
    
    // 判断物品栏是否满
    // 返回: true=满, false=未满
    public static boolean isInventoryFull() {
        // Counts inventory entries, not the quantities inside stacks.
        if (Game.inventory.size() >= 56) return true;
        return false;
    }
    
    // 添加物品到物品栏（处理堆叠）
    // 参数: item - 物品对象
    public static void addToInventory(Equipment item) {
        // A new item merges only when its maxStack is above 1. It then adds exactly one to the
        // first entry with the same id, whatever the incoming stackCount is. Otherwise the object
        // itself is appended, with stackCount raised to at least 1.
        boolean toStack = true;
        // check for existing items of same type
        for (int i = 0; i < Game.inventory.size(); i++) {
            Equipment existingItem = (Equipment) Game.inventory.elementAt(i);
            if (existingItem.id == item.id && item.maxStack > 1) {
                existingItem.stackCount++;
                toStack = false;
                break;
            }
        }
        if (toStack) { // 没有可堆叠的物品时作为新物品加入
            if (item.stackCount <= 0) item.stackCount = 1;
            Game.inventory.addElement(item);
        }
    }
}
