/*
 * Loads two sets of SVG icon markup from classpath resources once, when the class is initialized,
 * and serves them as read-only maps. Files named in SVG_FILE_NAMES are read from "svgs/" and those
 * in SVG_LINE_FILE_NAMES from "svgs_line/", and the content of each file is stored as one string.
 * The getters only return the maps built then, so later calls never read the resources again.
 */
package kd.bos.nocode.restapi.service.util;

import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SvgUtil {

    /**
     * 79 names, 001.svg to 079.svg, read from the "svgs/" folder.
     */
    public static final String[] SVG_FILE_NAMES = {"001.svg", "002.svg", "003.svg", "004.svg", "005.svg", "006.svg",
            "007.svg", "008.svg", "009.svg", "010.svg", "011.svg", "012.svg", "013.svg", "014.svg", "015.svg",
            "016.svg", "017.svg", "018.svg", "019.svg", "020.svg", "021.svg", "022.svg", "023.svg", "024.svg",
            "025.svg", "026.svg", "027.svg", "028.svg", "029.svg", "030.svg", "031.svg", "032.svg", "033.svg",
            "034.svg", "035.svg", "036.svg", "037.svg", "038.svg", "039.svg", "040.svg", "041.svg", "042.svg",
            "043.svg", "044.svg", "045.svg", "046.svg", "047.svg", "048.svg", "049.svg", "050.svg", "051.svg",
            "052.svg", "053.svg", "054.svg", "055.svg", "056.svg", "057.svg", "058.svg", "059.svg", "060.svg",
            "061.svg", "062.svg", "063.svg", "064.svg", "065.svg", "066.svg", "067.svg", "068.svg", "069.svg",
            "070.svg", "071.svg", "072.svg", "073.svg", "074.svg", "075.svg", "076.svg", "077.svg", "078.svg",
            "079.svg"
    };

    /**
     * 90 names, 001.svg to 090.svg, read from the "svgs_line/" folder; their keys are numbered
     * separately from the first set.
     */
    public static final String[] SVG_LINE_FILE_NAMES = {"001.svg", "002.svg", "003.svg", "004.svg", "005.svg",
            "006.svg", "007.svg", "008.svg", "009.svg", "010.svg", "011.svg", "012.svg", "013.svg", "014.svg",
            "015.svg", "016.svg", "017.svg", "018.svg", "019.svg", "020.svg", "021.svg", "022.svg", "023.svg",
            "024.svg", "025.svg", "026.svg", "027.svg", "028.svg", "029.svg", "030.svg", "031.svg", "032.svg",
            "033.svg", "034.svg", "035.svg", "036.svg", "037.svg", "038.svg", "039.svg", "040.svg", "041.svg",
            "042.svg", "043.svg", "044.svg", "045.svg", "046.svg", "047.svg", "048.svg", "049.svg", "050.svg",
            "051.svg", "052.svg", "053.svg", "054.svg", "055.svg", "056.svg", "057.svg", "058.svg", "059.svg",
            "060.svg", "061.svg", "062.svg", "063.svg", "064.svg", "065.svg", "066.svg", "067.svg", "068.svg",
            "069.svg", "070.svg", "071.svg", "072.svg", "073.svg", "074.svg", "075.svg", "076.svg", "077.svg",
            "078.svg", "079.svg", "080.svg", "081.svg", "082.svg", "083.svg", "084.svg", "085.svg", "086.svg",
            "087.svg", "088.svg", "089.svg", "090.svg"
    };

    /**
     * Assigned once in the static block and not replaced afterwards.
     */
    private static ImmutableMap<String, String> MAP_SVG;

    private static ImmutableMap<String, String> MAP_SVG_LINE;

    private static final Log logger = LogFactory.getLog(SvgUtil.class);


    //从 svgs 与 svgs_line 资源目录加载图标内容, 按加载顺序以 svg1、svg2... 为键
    static {
        Map<String, String> temp = new LinkedHashMap<>();
        Map<String, String> temp_line = new LinkedHashMap<>();
        try {
            // The counter advances only when a file is stored, so keys have no gaps: if 002.svg
            // were absent, 003.svg would become svg2, not svg3.
            int i = 0;
            StringBuilder sb = new StringBuilder();
            for (String filename : SVG_FILE_NAMES) {
                // The builder is shared across files, so it must be cleared before each one is
                // read.
                sb.setLength(0);
                if (!filename.endsWith(".svg")) {
                    logger.debug("filename: {}", filename);
                    continue;
                }
                try (InputStream is = SvgUtil.class.getClassLoader().getResourceAsStream("svgs/" + filename);) {
                    if (is == null) {
                        logger.debug("filename: {}", filename);
                        continue;
                    }
                    try (InputStreamReader isr = new InputStreamReader(is);
                         BufferedReader br = new BufferedReader(isr);) {
                        String line;
                        // readLine drops line terminators, so the stored markup is the file's
                        // lines joined with nothing between them; bytes are decoded with the
                        // platform default charset.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        temp.put("svg" + (++i), sb.toString());
                    }

                }
            }

            // Restarts numbering so the line set also begins at svg1.
            i = 0;
            sb = new StringBuilder();
            for (String filename : SVG_LINE_FILE_NAMES) {
                sb.setLength(0);
                if (!filename.endsWith(".svg")) {
                    logger.debug("filename: {}", filename);
                    continue;
                }
                try (InputStream is = SvgUtil.class.getClassLoader().getResourceAsStream("svgs_line/" + filename);) {
                    if (is == null) {
                        logger.debug("filename: {}", filename);
                        continue;
                    }
                    try (InputStreamReader isr = new InputStreamReader(is);
                         BufferedReader br = new BufferedReader(isr);) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        temp_line.put("svg" + (++i), sb.toString());
                    }

                }
            }
        } catch (Exception e) {
            // One try covers both loops, so any exception stops all loading; the maps keep what
            // was read up to that point, and a failure in the first loop leaves the line map
            // empty.
            logger.warn(e);
        }

        // copyOf keeps the LinkedHashMap insertion order, so iteration follows file order, and it
        // yields an empty map rather than null if nothing loaded.
        MAP_SVG = ImmutableMap.copyOf(temp);
        MAP_SVG_LINE = ImmutableMap.copyOf(temp_line);
    }


    /**
     * Returns the same instance on every call, and it cannot be modified.
     */
    public static ImmutableMap<String, String> getSvgMap() {
        return MAP_SVG;
    }

    public static ImmutableMap<String, String> getLineSvgMap() {
        return MAP_SVG_LINE;
    }
}
