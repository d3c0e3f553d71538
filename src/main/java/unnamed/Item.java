/*
 * Builds one status record from row statusId of a shared DataTable, which loadData must fill
 * before any Item is created; the constructor copies fixed columns into the fields.
 */
package unnamed;

public final class Item {
static  DataTable data ;
int statusId ;
int kind ;
int remaining ;
int amount ;
int forbidsItems ;
int forbidsAttack ;
int forbidsAction ;
int period ;
int duration ;
String name ;

 public Item(int statusId)
{
    this.statusId = statusId;
    kind = data.getInt(statusId, 1);
    remaining = data.getInt(statusId, 2);
    amount = data.getInt(statusId, 3);
    forbidsItems = data.getInt(statusId, 4);
    forbidsAttack = data.getInt(statusId, 5);
    forbidsAction = data.getInt(statusId, 6);
    period = data.getInt(statusId, 9);
    // duration has no column of its own and repeats the remaining ticks from column 2.
    duration = remaining;
    // The name lookup passes the id as the second argument, the reverse of getInt.
    name = data.getString(0, statusId);
}

public static void loadData(String dataPath)
{
    data = new DataTable(dataPath);
}

}
