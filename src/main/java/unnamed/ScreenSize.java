/*
 * Fixed screen dimensions and their halves, held in static fields that are set when an instance is
 * constructed.
 */
package unnamed;

/**
 * Berisi ukuran layar dan setengahnya
 */
public final class ScreenSize {

    public static int screenWidth;
    public static int screenHeight;

    public static int halfWidth;
    public static int halfHeight;

    public ScreenSize() {
        screenWidth = 128;
        // 128 >> 1 gives 64.
        halfWidth = screenWidth >> 1;

        screenHeight = 160;
        halfHeight = screenHeight >> 1;
    }

}
