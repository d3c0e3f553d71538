package unnamed;

public final class Item {
static  DataTable data ;
int itemId ;
int attack ;
int defense ;
int speed ;
int value ;
int weight ;
int rarity ;
int slot ;
int maxStack ;
String name ;

 public Item(int itemId)
{
    this.itemId = itemId;
    // getInt takes (row, column). getString below takes (column, row).
    attack = data.getInt(itemId, 1);
    defense = data.getInt(itemId, 2);
    speed = data.getInt(itemId, 3);
    value = data.getInt(itemId, 4);
    weight = data.getInt(itemId, 5);
    rarity = data.getInt(itemId, 6);
    slot = data.getInt(itemId, 9);
    // maxStack has no column of its own and repeats the defense value from column 2.
    maxStack = defense;
    name = data.getString(0, itemId);
}

public static void loadData(String dataPath)
{
    data = new DataTable(dataPath);
}

}
