/*
 * Supplies a fixed palette of dark colours for dropdown option backgrounds, either as a shuffled
 * copy or as its size.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 下拉选项的背景色：深色色板
 */
public class ColorUtils {

    private static final List<String> DARK_COLORS = Arrays.asList("#276FF5", "#1BA854", "#FF9900", "#FB2323", "#7B41F2",
            "#00A6CC", "#E63E96", "#8F6033", "#3F5CAB", "#6B8E23");

    private ColorUtils() {
    }

    /** 打乱顺序的深色色板 */
    public static List<String> getRandomDarkColorList() {
        // Shuffling a copy keeps the shared constant's order intact, and the copy is a modifiable
        // list that callers may change.
        List<String> colors = new ArrayList<>(DARK_COLORS);
        Collections.shuffle(colors);
        return colors;
    }

    public static int getDarkColorListLength() {
        return DARK_COLORS.size();
    }
}
