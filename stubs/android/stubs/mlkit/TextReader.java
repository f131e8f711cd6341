// Stand-in helper for the ML Kit text-recognition replacement (not part of ML Kit): reads printed
// text from a java.awt image with Tesseract (tess4j over the system libtesseract and Debian's
// English tessdata). No Android class is used here.
package stubs.mlkit;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TextReader {
    private static final Object LOCK = new Object();

    private TextReader() {}

    /**
     * The recognized text as blocks (separated by blank lines in Tesseract's output), each a list of
     * its non-empty lines.
     */
    public static List<List<String>> read(BufferedImage image) throws TesseractException {
        String raw;
        synchronized (LOCK) { // a Tesseract handle is not meant for several threads
            prepareNativeLookup();
            Tesseract tesseract = new Tesseract();
            tesseract.setDatapath(dataPath());
            tesseract.setLanguage("eng");
            tesseract.setPageSegMode(ITessAPI.TessPageSegMode.PSM_AUTO);
            tesseract.setVariable("user_defined_dpi", "300"); // frames carry no resolution
            raw = tesseract.doOCR(image);
        }
        List<List<String>> blocks = new ArrayList<>();
        List<String> current = new ArrayList<>();
        for (String line : (raw == null ? "" : raw).split("\\r?\\n")) {
            String t = line.trim();
            if (t.isEmpty()) {
                if (!current.isEmpty()) blocks.add(current);
                current = new ArrayList<>();
            } else {
                current.add(t);
            }
        }
        if (!current.isEmpty()) blocks.add(current);
        return blocks;
    }

    /**
     * The tessdata folder: system property tessdata.path, else env TESSDATA_PREFIX (the folder
     * itself or its parent), else the newest /usr/share/tesseract-ocr/<version>/tessdata, else
     * /usr/share/tessdata. The chosen folder must hold eng.traineddata.
     */
    public static String dataPath() {
        List<File> candidates = new ArrayList<>();
        String prop = System.getProperty("tessdata.path");
        if (prop != null && !prop.isEmpty()) candidates.add(new File(prop));
        String env = System.getenv("TESSDATA_PREFIX");
        if (env != null && !env.isEmpty()) {
            candidates.add(new File(env));
            candidates.add(new File(env, "tessdata"));
        }
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        if (versions != null) {
            Arrays.sort(versions, (a, b) -> b.getName().compareTo(a.getName()));
            for (File v : versions) candidates.add(new File(v, "tessdata"));
        }
        candidates.add(new File("/usr/share/tessdata"));
        for (File c : candidates) {
            if (new File(c, "eng.traineddata").isFile()) return c.getAbsolutePath();
        }
        throw new IllegalStateException("no tessdata with eng.traineddata found (install Debian's tesseract-ocr-eng or set TESSDATA_PREFIX)");
    }

    /**
     * tess4j loads "tesseract" through JNA. Debian's libtesseract5 ships only libtesseract.so.5
     * (the bare .so comes with libtesseract-dev); JNA finds versioned names in the folders on
     * jna.library.path, so the multiarch library folders are added there.
     */
    private static void prepareNativeLookup() {
        String current = System.getProperty("jna.library.path", "");
        StringBuilder path = new StringBuilder(current);
        File[] libDirs = {new File("/usr/lib"), new File("/lib")};
        for (File base : libDirs) {
            File[] subdirs = base.listFiles();
            if (subdirs == null) continue;
            for (File d : subdirs) {
                if (!d.isDirectory() || !d.getName().endsWith("-linux-gnu") && !d.getName().endsWith("-linux-gnueabihf")) continue;
                String[] libs = d.list((dir, name) -> name.startsWith("libtesseract.so"));
                if (libs != null && libs.length > 0 && !(":" + path + ":").contains(":" + d.getAbsolutePath() + ":")) {
                    if (path.length() > 0) path.append(File.pathSeparator);
                    path.append(d.getAbsolutePath());
                }
            }
        }
        if (!path.toString().equals(current)) System.setProperty("jna.library.path", path.toString());
    }
}
