/*
 * Stand-in for tess-two's TessBaseAPI (com.rmtheis:tess-two, the Tesseract OCR engine for Android). The
 * served artefact holds only Android native libraries (libtess.so and friends), which don't load on a
 * desktop JVM, so this class hands the image to Debian's tesseract program (package tesseract-ocr,
 * /usr/bin/tesseract or the first "tesseract" on PATH) and reads its TSV output: words with their boxes and
 * confidences, grouped in lines, paragraphs and blocks. Called members only.
 *
 * Differences from the native engine, all forced by the command line:
 * - page segmentation mode 2 (automatic layout without OCR) recognises nothing on the command line, while
 *   the C++ API that tess-two drives still recognises text in it; it is run as 3 (automatic layout);
 * - the program reports no progress: the notifier hears 0 while the program runs (often, so that a
 *   stop() reaches the engine) and 100 when it has finished; stop() ends the program;
 * - symbols (RIL_SYMBOL) are not in the TSV output; each word's box is shared evenly among its characters.
 * The language data must be in Tesseract 4/5 format (traineddata files like Debian's tesseract-ocr-eng).
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class TessBaseAPI {

    private static final String TAG = "TessBaseAPI";

    /** How often the notifier is called while the program runs, in ms. */
    private static final long POLL_MS = 100;

    public static final class PageIteratorLevel {
        public static final int RIL_BLOCK = 0;
        public static final int RIL_PARA = 1;
        public static final int RIL_TEXTLINE = 2;
        public static final int RIL_WORD = 3;
        public static final int RIL_SYMBOL = 4;
    }

    public interface ProgressNotifier {
        void onProgressValues(ProgressValues progressValues);
    }

    public class ProgressValues {
        private final int percent;

        ProgressValues(int percent) {
            this.percent = percent;
        }

        public int getPercent() {
            return percent;
        }
    }

    private final ProgressNotifier progressNotifier;
    private String tessdataDir;
    private String language;
    private int pageSegMode = 3; // PSM_AUTO, the engine's default
    private boolean debug;
    private File imageFile;
    private volatile boolean stopped;
    private boolean recognized;
    private List<PageIterator.Element> elements;

    public TessBaseAPI() {
        this(null);
    }

    public TessBaseAPI(ProgressNotifier progressNotifier) {
        this.progressNotifier = progressNotifier;
    }

    /**
     * The same checks as tess-two: datapath must exist and hold a "tessdata" folder with a
     * traineddata file for every language of a "+"-joined list. False when the tesseract program
     * is missing (the native init's failure).
     */
    public boolean init(String datapath, String language) {
        if (datapath == null)
            throw new IllegalArgumentException("Data path must not be null!");
        if (!datapath.endsWith(File.separator))
            datapath += File.separator;
        if (!new File(datapath).exists())
            throw new IllegalArgumentException("Data path does not exist!");
        File tessdata = new File(datapath + "tessdata");
        if (!tessdata.isDirectory())
            throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        if (language == null)
            language = "eng";
        for (String lang : language.split("\\+")) {
            if (lang.startsWith("~"))
                continue;
            File datafile = new File(tessdata, lang + ".traineddata");
            if (!datafile.exists())
                throw new IllegalArgumentException("Data file not found at " + datafile);
        }
        this.tessdataDir = tessdata.getAbsolutePath();
        this.language = language;
        return findProgram() != null;
    }

    public void setDebug(boolean enabled) {
        debug = enabled;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    /**
     * The bitmap's pixels go to a temporary PNG (transparent pixels on white) that the program
     * reads; the previous results are dropped.
     */
    public void setImage(Bitmap bmp) {
        deleteImage();
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = c >>> 24;
            int r = ((c >> 16) & 0xff) * a / 255 + 255 - a;
            int g = ((c >> 8) & 0xff) * a / 255 + 255 - a;
            int b = (c & 0xff) * a / 255 + 255 - a;
            pixels[i] = (r << 16) | (g << 8) | b;
        }
        image.setRGB(0, 0, w, h, pixels, 0, w);
        try {
            imageFile = File.createTempFile("tess", ".png");
            imageFile.deleteOnExit();
            ImageIO.write(image, "png", imageFile);
        } catch (IOException e) {
            Log.e(TAG, "Can't write the image: " + e);
            deleteImage();
        }
        recognized = false;
        elements = null;
    }

    /**
     * The whole page: blocks one after another, paragraphs ending in an empty line, lines in "\n";
     * null when recognition failed.
     */
    public String getUTF8Text() {
        List<PageIterator.Element> words = recognize();
        if (words == null)
            return null;
        StringBuilder sb = new StringBuilder();
        PageIterator.Element last = null;
        for (PageIterator.Element word : words) {
            if (last != null) {
                if (last.para != word.para || last.block != word.block)
                    sb.append("\n\n");
                else if (last.line != word.line)
                    sb.append('\n');
                else
                    sb.append(' ');
            }
            sb.append(word.text);
            last = word;
        }
        if (last != null)
            sb.append("\n\n");
        return sb.toString();
    }

    /** Null when recognition failed, as the native engine gives no iterator then. */
    public ResultIterator getResultIterator() {
        List<PageIterator.Element> words = recognize();
        if (words == null)
            return null;
        return new ResultIterator(words);
    }

    /** Ends a running recognition; its results are what was read so far (none). */
    public void stop() {
        stopped = true;
    }

    public void end() {
        deleteImage();
        elements = null;
        recognized = false;
    }

    private void deleteImage() {
        if (imageFile != null)
            imageFile.delete();
        imageFile = null;
    }

    /** Runs the program once per image; the words, or null on failure. */
    private List<PageIterator.Element> recognize() {
        if (recognized)
            return elements;
        recognized = true;
        elements = null;
        String program = findProgram();
        if (imageFile == null || tessdataDir == null || program == null)
            return null;

        List<String> cmd = new ArrayList<String>();
        cmd.add(program);
        cmd.add(imageFile.getAbsolutePath());
        cmd.add("stdout");
        cmd.add("--tessdata-dir");
        cmd.add(tessdataDir);
        cmd.add("-l");
        cmd.add(language);
        cmd.add("--psm");
        cmd.add(String.valueOf(pageSegMode == 2 ? 3 : pageSegMode));
        // TSV output without the "tsv" config file, which the app's tessdata folder does not hold
        cmd.add("-c");
        cmd.add("tessedit_create_tsv=1");
        cmd.add("-c");
        cmd.add("tessedit_create_txt=0");
        if (debug)
            Log.d(TAG, "Running " + cmd);

        File errFile = null;
        Process process = null;
        try {
            errFile = File.createTempFile("tess", ".err");
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            pb.redirectError(errFile);
            process = pb.start();
            process.getOutputStream().close();
            final InputStream out = process.getInputStream();
            final ByteArrayOutputStream tsv = new ByteArrayOutputStream();
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    byte[] buf = new byte[8192];
                    int n;
                    try {
                        while ((n = out.read(buf)) != -1)
                            tsv.write(buf, 0, n);
                    } catch (IOException ignore) {
                    }
                }
            });
            reader.start();
            notifyProgress(0);
            while (!process.waitFor(POLL_MS, TimeUnit.MILLISECONDS)) {
                if (stopped) {
                    process.destroy();
                    process.waitFor();
                    reader.join();
                    elements = new ArrayList<PageIterator.Element>();
                    return elements;
                }
                notifyProgress(0);
            }
            reader.join();
            if (process.exitValue() != 0) {
                Log.e(TAG, "tesseract failed (" + process.exitValue() + "): " + readFile(errFile));
                return null;
            }
            elements = parseTsv(new String(tsv.toByteArray(), "UTF-8"));
            notifyProgress(100);
            return elements;
        } catch (IOException e) {
            Log.e(TAG, "Can't run tesseract: " + e);
            return null;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (errFile != null)
                errFile.delete();
        }
    }

    private void notifyProgress(int percent) {
        if (progressNotifier != null)
            progressNotifier.onProgressValues(new ProgressValues(percent));
    }

    /**
     * TSV columns: level page_num block_num par_num line_num word_num left top width height conf
     * text; level 2 is a block, 3 a paragraph, 4 a line, 5 a word. The words that have text are
     * returned in reading order, each knowing the boxes of its line, paragraph and block.
     */
    static List<PageIterator.Element> parseTsv(String tsv) {
        List<PageIterator.Element> words = new ArrayList<PageIterator.Element>();
        Map<String, Rect> boxes = new LinkedHashMap<String, Rect>();
        for (String row : tsv.split("\r?\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 11 || !f[0].matches("\\d+"))
                continue;
            int level = Integer.parseInt(f[0]);
            int block = Integer.parseInt(f[2]);
            int para = Integer.parseInt(f[3]);
            int line = Integer.parseInt(f[4]);
            int left = Integer.parseInt(f[6]);
            int top = Integer.parseInt(f[7]);
            Rect rc = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
            if (level == 2)
                boxes.put(block + "", rc);
            else if (level == 3)
                boxes.put(block + "/" + para, rc);
            else if (level == 4)
                boxes.put(block + "/" + para + "/" + line, rc);
            else if (level == 5) {
                String text = f.length > 11 ? f[11].trim() : "";
                if (text.isEmpty())
                    continue;
                PageIterator.Element word = new PageIterator.Element();
                word.block = block;
                word.para = para;
                word.line = line;
                word.text = text;
                word.conf = Float.parseFloat(f[10]);
                word.rc = rc;
                word.blockRc = boxes.get(block + "");
                word.paraRc = boxes.get(block + "/" + para);
                word.lineRc = boxes.get(block + "/" + para + "/" + line);
                words.add(word);
            }
        }
        return words;
    }

    private static String findProgram() {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File f = new File(dir, "tesseract");
                if (f.isFile() && f.canExecute())
                    return f.getAbsolutePath();
            }
        }
        File f = new File("/usr/bin/tesseract");
        return f.canExecute() ? f.getAbsolutePath() : null;
    }

    private static String readFile(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1)
                    out.write(buf, 0, n);
                return new String(out.toByteArray(), "UTF-8").trim();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }
}
