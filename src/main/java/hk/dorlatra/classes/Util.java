package hk.dorlatra.classes;

public class Util {

    /**
     * The menu item id of a module, one per module name: the same name always gives the same id.
     */
    public static int strToInt(String s) {
        return s.hashCode();
    }
}
