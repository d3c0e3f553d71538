/*
 * Wraps one row of the skill table: the constructor copies the cost, cooldown and trigger fields,
 * describeUpgrade renders current and next-level text, and castSkill spends resources and starts
 * the animation. loadData must run first, since every read goes through the static dataTable.
 * Per-skill runtime state lives in Game arrays indexed by skill id: skillLevels, cooldowns,
 * cooldownMax and slotBindings.
 */
package unnamed;

public final class Skill extends AnimatedSprite {
    static DataTable dataTable;
    String name;
    int skillId;
    int requiredLevel;
    int cooldown;
    int mpCost;
    int triggerKey;
    int upgradeScale;
    int goldCost;
    int index;
    /**
     * Hotbar slot holding this skill, or -1; kept in step with Game.slotBindings.
     */
    byte slotIndex;
    
    public Skill(int skillId) {
        this.skillId = skillId;
        name = dataTable.getString(0, skillId);
        requiredLevel = dataTable.getInt(skillId, 2);
        cooldown = dataTable.getInt(skillId, 3);
        mpCost = dataTable.getInt(skillId, 5);
        goldCost = dataTable.getInt(skillId, 6);
        triggerKey = dataTable.getInt(skillId, 9);
        upgradeScale = dataTable.getInt(skillId, 10);
        // Hotbar uses index as both the icon frame and the cooldown index.
        index = this.skillId;
    }
    
    public static void loadData(String data) {
        dataTable = new DataTable(data);
    }

    // returns a formatted description string incl. levelling effects
    public static String describeUpgrade(int id) {
        String desc = "";
        int type = dataTable.getInt(id, 1);
        int level = Game.skillLevels[id];
        desc = new StringBuffer().append(desc).append("{3").append("LV").append(level).append("}|").toString();
        String name = dataTable.getString(1, id);
        desc = new StringBuffer().append(desc).append(name).append("|").toString();
        name = dataTable.getLabel(3);
        desc = new StringBuffer().append(desc).append(name).append(dataTable.getInt(id, 2)).append("|").toString();
        if (type == 0) {
            name = dataTable.getLabel(4);
            desc = new StringBuffer().append(desc).append(name).append(dataTable.getInt(id, 3)).append("|").toString();
        }
        for (int i = 4; i < 9; i++) { // 当前等级效果
            int value = dataTable.getInt(id, i);
            if (value > 0) {
                value += level * dataTable.getInt(id, 10);
                name = dataTable.getLabel(i + 1);
                desc = new StringBuffer().append(desc).append(name).append(value).append("|").toString();
            }
        }
        level++;
        desc = new StringBuffer().append(desc).append("{2").append("升级效果:").append("}|").toString();
        for (int i = 4; i < 9; i++) { // 下一等级效果
            int value = dataTable.getInt(id, i);
            if (value > 0) {
                value += level * dataTable.getInt(id, 10);
                String label = dataTable.getLabel(i + 1);
                desc = new StringBuffer().append(desc).append(label).append(value).append("|").toString();
            }
        }
        return desc;
    }
    
    /**
     * The skill row is found by trigger key, and the first match wins. Every check runs before
     * anything is deducted, so a refused cast costs nothing.
     */
    public static void castSkill(int triggerKey) {
        if (Game.heroes[0].animState == 1) return;
        if (!Game.heroes[0].canAttack()) return;
        if (!Game.canCastSkill()) return;
        if (Game.busy || Game.busyTimer > 0) return;
        
        // Stays -1 when no row matches, and the range check below then decides whether the cast
        // goes ahead.
        int skillId = -1;
        // 查找与触发键对应的技能
        for (int i = 0; i < dataTable.rowCount; i++) {
            if (dataTable.getInt(i, 9) == triggerKey) {
                skillId = i;
                break;
            }
        }
        
        if (!Game.outOfRange(skillId, Game.cooldowns)) {
            
            if (Game.cooldowns[skillId] > 0) { // skill still has a cooldown?
                Game.heroes[0].flashTimer = 4;
                return;
            }
            
            Skill skill = new Skill(skillId);
            if (Game.heroes[0].mana < skill.mpCost) {
                MessageQueue.addMessage("MP不足!", 0xff0000);
                Game.heroes[0].flashTimer = 4;
                Game.playFeedback(1);
                return;
            }
            
            // goldCost blocks the cast only when it is positive.
            if ((skill.goldCost > 0) && (Game.gold < skill.goldCost)) {
                MessageQueue.addMessage("怒气不足!", 0xff0000);
                Game.heroes[0].flashTimer = 4;
                return;
            }
            
            Game.gold -= skill.goldCost;
            Game.heroes[0].stunTimer = 10;
            Game.heroes[0].mana -= skill.mpCost;
            // sets the cooldown time of the skill
            Game.cooldowns[skillId] = Game.cooldownMax[skillId] = skill.cooldown;
            Game.heroes[0].playFrom(triggerKey);
        }
    }
}
