/*
 * Keeps a fixed array of hotbar entries, each either an inventory item (kind 0) or a skill (kind
 * 1), and keeps the back-references in step: an item's boundSlot, or a skill's slotIndex and its
 * Game.slotBindings entry, hold the entry's index. assignItem and assignSkill clear a slot when
 * the thing already bound there is assigned again; otherwise they unbind the old occupant and
 * replace it. useSlot maps a key on the current page to a slot, then uses the item through
 * Equipment or casts the skill through Skill. drawSlot renders one entry and drops item entries
 * whose count has run out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Twelve hotbar slots shown six per page. An item slot and its Equipment.boundSlot, and a skill
 * slot and Game.slotBindings, must always agree.
 */
public final class Hotbar {
    /**
     * Twelve slots split into pages of slotCount / 2 = 6, as computed in useSlot.
     */
    static int slotCount = 12;
    static Hotbar[] slots = new Hotbar[slotCount];
    int kind; // 0 = item, 1 = skill
    Equipment item;
    Skill skill;
    /**
     * Page number, multiplied by six in useSlot.
     */
    static int pageOffset;
    
    public static void clearSlot(int id) {
        if (!Game.outOfRange(id, slots)) {
            slots[id] = null;
        }
    }
        
    public static void clearAll() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
    }

    /**
     * One Equipment object holds a single boundSlot, so binding it to a new slot leaves its old
     * entry pointing elsewhere; such entries are removed here.
     */
    private static void removeStaleItems() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].kind == 0) {
                if (slots[i].item.boundSlot != i) {
                    slots[i] = null;
                }
            }
        }
    }

    private static void markSlotIndex(Skill skill, int id) {
        if (skill == null) return;
        skill.slotIndex = (byte)id;
        Game.slotBindings[skill.skillId] = id;
    }
    
    /**
     * Assigning the same item id to the slot it is already bound to clears that slot instead. Any
     * other occupant is unbound before the new entry is built.
     */
    public static void assignItem(int id, Equipment item) {
        if (!Game.outOfRange(id, slots)) {
            if (slots[id] != null) {
                if (slots[id].kind == 0) {
                    if (slots[id].item.boundSlot == id) {
                        if (slots[id].item.id == item.id) {
                            slots[id].item.boundSlot = -1;
                            slots[id] = null;
                            return;
                        }
                    }
                    slots[id].item.boundSlot = -1;
                } else {
                    slots[id].skill.slotIndex = -1;
                    Game.slotBindings[slots[id].skill.skillId] = -1;
                }
            }
            slots[id] = new Hotbar();
            slots[id].kind = 0;
            slots[id].item = item;
            slots[id].item.boundSlot = (byte)id;
            // Runs after boundSlot is set, so any slot this item occupied before is cleared.
            removeStaleItems();
        }
    }
    
    public static void assignSkill(int id, Skill skill) {
        if (!Game.outOfRange(id, slots)) {
            // Same toggle as assignItem: the same skill id in its own slot is unbound and cleared,
            // and any other occupant is unbound first.
            if (slots[id] != null) {
                if (slots[id].kind == 0) {
                    slots[id].item.boundSlot = -1;
                } else {
                    if (slots[id].skill.slotIndex == id) {
                        if (slots[id].skill.skillId == skill.skillId) {
                            slots[id].skill.slotIndex = -1;
                            Game.slotBindings[slots[id].skill.skillId] = -1;
                            slots[id] = null;
                            return;
                        }
                    }
                    slots[id].skill.slotIndex = -1;
                    Game.slotBindings[slots[id].skill.skillId] = -1;
                }
            }
            // The new entry replaces the occupant; the sweep below then clears every other slot
            // holding the same skill id, so each skill ends up in one slot.
            slots[id] = new Hotbar();
            slots[id].kind = 1;
            slots[id].skill = skill;
            // i = slot id index
            for (int i = 0; i < slots.length; i++) {
                if (i != id) {
                    if (slots[i] != null) {
                        if (slots[i].kind == 1) {
                            if (slots[i].skill != null) {
                                if (slots[i].skill.skillId == slots[id].skill.skillId) {
                                    // this skill is no longer bound
                                    Game.slotBindings[slots[i].skill.skillId] = -1;
                                    slots[i] = null;
                                }
                            }
                        }
                    }
                }
            }
            // Bound after the sweep, which unbinds the skill from its other slots.
            markSlotIndex(slots[id].skill, id);
        }
    }
    
    /**
     * Skill entries show the skill level and item entries the stack count. An item entry with a
     * count of 0 or less is dropped after its number is drawn.
     */
    public static void drawSlot(Graphics g, int n, int x, int y) {
        if (Game.outOfRange(n, slots)) return;
        if (slots[n] == null) // slot not bound
         return;
        int frameId;
        int count; // level / count info
        if (slots[n].kind == 1) {
            frameId = slots[n].skill.index;
            if (Game.outOfRange(n, Game.skillLevels)) return;
            count = Game.skillLevels[slots[n].skill.skillId];
        } else {
            frameId = slots[n].item.icon;
            count = slots[n].item.stackCount;
        }

        Game.drawIcon(g, slots[n].kind, frameId, x, y);

        if (slots[n].kind == 0) { // must be an item
            Game.drawText(g, String.valueOf(count), x, y, 0);
            if (count <= 0)
             {
                slots[n] = null;
            }
        }

        if (slots[n] != null && slots[n].kind == 1) {
            int id = slots[n].skill.index;
            if (Game.outOfRange(id, Game.cooldowns)) return;
            if (Game.cooldowns[id] > 0) {
                // draw a box which gradually disappears...
                int size = Game.barLength(Game.cooldowns[id], Game.cooldownMax[id], 16);
                g.setColor(0x585858);
                g.fillRect(x, y, 16, size); // 16 = 0x10
            }
        }
    }

    public static void useSlot(int id) {
        // Converts a key on the current page to an absolute slot: page 1 and key 2 give 1 * 6 + 2
        // = 8.
        id = pageOffset * (slotCount / 2) + id;
        if (Game.outOfRange(id, slots)) return;
        if (slots[id] == null) return;
        
        switch (slots[id].kind) {
            case 0:
                int index = -1;
                // Acts only when an inventory item is bound to this slot. The charge is spent
                // after the effect, and then every entry whose stackCount reached 0 is cleared.
                if ((index = Equipment.findInventoryIndex(id)) != -1) { // if the item is in the inventory...
                    Equipment.applyToPlayer(Game.heroes[0], slots[id].item); // use the item...
                    Equipment.useCharge(index); // use a charge...
                    // remove exhausted items
                    for (int i = 0; i < slots.length; i++) {
                        if (slots[i] != null && slots[i].item != null) {
                            if (slots[i].item.stackCount == 0) {
                                slots[i] = null;
                            }
                        }
                    }
                }
            
                break;
            
            case 1:
                // castSkill repeats this check along with its own guards.
                if (Game.canCastSkill()) {
                    Skill.castSkill(slots[id].skill.triggerKey);
                }
                
                break;
        }
    }
}
