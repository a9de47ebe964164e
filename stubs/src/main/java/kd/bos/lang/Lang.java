// Stand-in for the host platform: the user interface languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    private static volatile Lang current = zh_CN;

    public static Lang get() {
        return current;
    }

    public static void set(Lang lang) {
        current = lang == null ? zh_CN : lang;
    }
}
