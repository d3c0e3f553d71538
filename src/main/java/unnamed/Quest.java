/*
 * Each quest is one row of a static table that load must fill first, and activeQuests holds up to
 * four accepted ids, each boxed in an int[1] so it fits in a Vector. accept writes state 1 and
 * adds the id, and abandon removes the id and writes state 0 or 3 depending on column 6.
 * claimReward pays out only in states 2 or 3. describe, describeReward and getActiveNames build
 * display text from the table and the stored state and progress.
 */
package unnamed;

import java.util.Vector;

/**
 * Each quest is one row of the static table data, with the row index as the quest id. Its state
 * and progress are kept through Game under the key "M" followed by the id.
 */
public final class Quest {
int id ;
int chapter ;
int targetId ;
int targetCount ;
int difficulty ;
int gold ;
int exp;
int skillPoints ;
String rewardCode ;
static DataTable data ;
String name ;
String description ;
 static Vector activeQuests = new Vector();
 public Quest(int id)
{
    this.id = id;
    chapter = data.getInt(id, 1);
    targetId = data.getInt(id, 2);
    targetCount = data.getInt(id, 3);
    difficulty = data.getInt(id, 4);
    gold = data.getInt(id, 8);
    exp = data.getInt(id, 9);
    skillPoints = data.getInt(id, 10);
    name = data.getString(0, id);
    description = data.getString(1, id);
    rewardCode = data.getString(2, id);
}

public final String describe()
{
     String result = "";
    String target = Actor.dataTable.getString(0, targetId);
    // The text is built from brace segments that open with '{' followed by a digit, with '|'
    // between parts; a target count of 5 goes in as "{05}".
    result = (new StringBuffer()).append(result).append("\u6740\u6b7b{0").append(targetCount).append("}\u4e2a{").append(target).append("}|").toString();
    // Only difficulty values 0 to 3 have a label, and any other value adds no difficulty part.
    if(difficulty >= 0 && difficulty < 4)
    {
         String names[] = {
            "\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be", "\u5669\u68a6"
        };
        result = (new StringBuffer()).append(result).append("\u96be\u5ea6\u8981\u6c42:{4").append(names[difficulty]).append("}|").toString();
    }
    result = (new StringBuffer()).append(result).append(description).append("|").toString();
     int progress = getProgress(id);
    result = (new StringBuffer()).append(result).append("{2\u8fdb\u5ea6:").append(progress).append("/").append(targetCount).append("}").toString();
    // State 2 gets the first ending, and every other state, including 3, gets the second.
    if(getState(id) == 2)
        result = (new StringBuffer()).append(result).append(" {4\u5b8c\u6210\u4efb\u52a1}").toString();
    else
        result = (new StringBuffer()).append(result).append(" {4\u672a\u5b8c\u6210}").toString();
    return result;
}

public static void load(String dataPath)
{
    data = new DataTable(dataPath);
}

public static String[] getActiveNames()
{
    String names[] = new String[activeQuests.size()];
    for(int i = 0; i < activeQuests.size(); i++)
    {
         int qData[] = (int[])activeQuests.elementAt(i);
        names[i] = data.getString(0, qData[0]);
        // Column 6 picks a suffix for the values 0, 1 and 2; any other value leaves the bare name.
        switch(data.getInt(qData[0], 6))
        {
        case 0:
            names[i] = (new StringBuffer()).append(names[i]).append("(\u4e3b\u7ebf)").toString();
            break;

        case 1:
            names[i] = (new StringBuffer()).append(names[i]).append("(\u652f\u7ebf)").toString();
            break;

        case 2:
            names[i] = (new StringBuffer()).append(names[i]).append("(\u91cd\u590d)").toString();
            break;
        }
    }

    return names;
}

public static void accept(int id)
{
    // With four quests already active, nothing is stored and only a message is shown.
    if(activeQuests.size() >= 4)
    {
        Message.show("\u4efb\u52a1\u5df2\u6ee1\uff01");
        return;
    } else
    {
        Game.setValue((new StringBuffer()).append("M").append(id).toString(), 1);
        int qData[] = new int[1];
        qData[0] = id;
        activeQuests.addElement(qData);
        Message.show("\u63a5\u53d7\u65b0\u4efb\u52a1\uff01");
        return;
    }
}

public static void setState(int id, int state)
{
    Game.setValue((new StringBuffer()).append("M").append(id).toString(), state);
}

public static void setProgress(int id, int progress)
{
    Game.setCount((new StringBuffer()).append("M").append(id).toString(), progress);
}

public static void abandon(int id)
{
    for(int i = 0; i < activeQuests.size(); i++)
    {
         int qData[] = (int[])activeQuests.elementAt(i);
        if(qData[0] != id)
            continue;
         // A column 6 value of 2 resets the state to 0. Any other type gets 3, which
         // firstNotFinished counts as finished.
         int type = data.getInt(id, 6);
        if(type == 2)
            Game.setValue((new StringBuffer()).append("M").append(id).toString(), 0);
        else
            Game.setValue((new StringBuffer()).append("M").append(id).toString(), 3);
        // Every matching entry is removed; i-- steps back after each removal so the element
        // shifted into slot i is not skipped.
        activeQuests.removeElementAt(i--);
    }

}

public static String describeReward(int id)
{
     Quest q = new Quest(id);
     String result = q.name;
    if(q.gold > 0)
        result = (new StringBuffer()).append(result).append("|\u91d1\u94b1:").append(q.gold).toString();
    if(q.exp > 0)
        result = (new StringBuffer()).append(result).append("|\u7ecf\u9a8c\u503c:").append(q.exp).toString();
    if(q.skillPoints > 0)
        result = (new StringBuffer()).append(result).append("|\u83b7\u5f97\u6280\u80fd\u70b9:").append(q.skillPoints).toString();
    // Reward codes of one character or fewer carry no items. Longer ones are "id,count" pairs
    // joined by '+', so "12,3+7,1" lists item 12 with count 3 and item 7 with count 1.
    if(q.rewardCode.length() > 1)
    {
         String items[] = Game.split(q.rewardCode, '+');
        for(int i = 0; i < items.length; i++)
        {
             String iInfo[] = Game.split(items[i], ',');
             int iId = Game.parseInt(iInfo[0]);
             int iCount = Game.parseInt(iInfo[1]);
             String iName = Equipment.dataTable.getString(0, iId);
            result = (new StringBuffer()).append(result).append("|").append(iName).append(iCount).append("\u4e2a").toString();
        }

    }
    return result;
}

public static int claimReward(int id)
{
     int state = getState(id);
    // Only states 2 and 3 can claim; anything else shows a message and returns -1 with nothing
    // paid.
    if(state != 2 && state != 3)
    {
        Message.show("\u4efb\u52a1\u672a\u5b8c\u6210!");
        return -1;
    }
     Quest q = new Quest(id);
    if(q.gold > 0)
    {
        Game.gold += q.gold;
        MessageQueue.addMessage((new StringBuffer()).append("\u83b7\u5f97\u91d1\u94b1 ").append(q.gold).toString(), 0xffff00);
    }
    if(q.exp > 0)
    {
        // Experience goes only to heroes[0].
        Game.heroes[0].exp += q.exp;
        MessageQueue.addMessage((new StringBuffer()).append("\u83b7\u5f97\u7ecf\u9a8c ").append(q.exp).toString(), 0xfff000);
    }
    if(q.skillPoints > 0)
    {
        Game.skillPoints += q.skillPoints;
        MessageQueue.addMessage((new StringBuffer()).append("\u83b7\u5f97\u6280\u80fd\u70b9 ").append(q.skillPoints).toString(), 4095);
    }
    // Items are parsed as in describeReward and added through Equipment.addItems.
    if(q.rewardCode.length() > 1)
    {
         String items[] = Game.split(q.rewardCode, '+');
        for(int i = 0; i < items.length; i++)
        {
             String iInfo[] = Game.split(items[i], ',');
             int iId = Game.parseInt(iInfo[0]);
             int iCount = Game.parseInt(iInfo[1]);
            Equipment.addItems(iId, iCount);
        }

    }
    // Neither the state nor activeQuests is changed here, and the dialog text is rebuilt by
    // describeReward, which reloads the row.
    DialogHelper.showDialog(describeReward(id), "\u5f97\u5230\u4efb\u52a1\u5956\u52b1");
    return 0;
}

public static int getState(int id)
{
    return Game.getValue((new StringBuffer()).append("M").append(id).toString());
}

public static int getProgress(int id)
{
    return Game.getCount((new StringBuffer()).append("M").append(id).toString());
}

public static int firstPendingInChapter(int chapter)
{
     // Returns the lowest row id in the chapter whose state is not 3, or -1 when every one is 3 or
     // the chapter has no rows.
     int chapQuests[] = getQuestsInChapter(chapter);
     int first = firstNotFinished(chapQuests);
    if(first >= 0)
        return first;
    else
        return -1;
}

public static int[] getQuestsInChapter(int chapter)
{
     Vector vector = new Vector();
    // Rows are scanned in order, so the ids come out ascending; each is boxed in an int[1] to sit
    // in the Vector and copied out afterwards.
    for(int i = 0; i < data.rowCount; i++)
    {
        if(data.getInt(i, 1) != chapter)
            continue;
         int elm[] = new int[1];
        elm[0] = i;
        vector.addElement(elm);
    }

     int result[] = new int[vector.size()];
    for(int i = 0; i < result.length; i++)
    {
         int elm[] = (int[])vector.elementAt(i);
        result[i] = elm[0];
    }

    return result;
}

public static int firstNotFinished(int questIds[])
{
    if(questIds == null)
        return -1;
    for(int i = 0; i < questIds.length; i++)
    {
         int qId = questIds[i];
        // Any state other than 3 counts as not finished.
        if(getState(qId) != 3)
            return qId;
    }

    return -1;
}

}
