package unnamed;

/**
 * The phone model, read once from the platform name.
 */
public final class Device {
    static String model = readModel();

    private static String readModel() {
        String name = System.getProperty("microedition.platform");
        if (name == null) {
            return "";
        }
        return name;
    }

    /**
     * True when the platform name contains the given model name, e.g. "Nokia-E62" is model "E62".
     */
    public static boolean isModel(String name) {
        return model.indexOf(name) != -1;
    }
}
