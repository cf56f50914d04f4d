// Stand-in for ML Kit's Text result: blocks of lines of words, each with its text and bounding box,
// filled from tesseract's TSV rows (level 5 = word; block, paragraph and line numbers group them).
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * There is no whole-result getText() here, unlike ML Kit's Text.
 */
public final class Text {
    private final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() { return blocks; }

    static Text fromTsv(String tsv) {
        Text text = new Text();
        Map<String, TextBlock> blocks = new LinkedHashMap<>();
        Map<String, Line> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0])) continue;
            String word = f[11].trim();
            if (word.isEmpty()) continue;
            int left = Integer.parseInt(f[6]), top = Integer.parseInt(f[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
            String blockKey = f[2], lineKey = f[2] + "." + f[3] + "." + f[4];
            TextBlock block = blocks.computeIfAbsent(blockKey, k -> new TextBlock());
            Line line = lines.computeIfAbsent(lineKey, k -> { Line created = new Line(); block.lines.add(created); return created; });
            line.elements.add(new Element(word, box));
            line.text = line.text.isEmpty() ? word : line.text + " " + word;
            if (line.box == null) line.box = new Rect(box); else line.box.union(box);
        }
        text.blocks.addAll(blocks.values());
        return text;
    }

    /**
     * ML Kit's TextBlock also has its own text and bounding box, but this one holds only its
     * lines.
     */
    public static final class TextBlock {
        private final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() { return lines; }
    }

    /**
     * Unlike ML Kit's Line, this one has no corner points or recognized language.
     */
    public static final class Line {
        private final List<Element> elements = new ArrayList<>();
        private String text = "";
        private Rect box;

        public List<Element> getElements() { return elements; }
        public String getText() { return text; }
        public Rect getBoundingBox() { return box; }
    }

    public static final class Element {
        private final String text;
        private final Rect box;

        Element(String text, Rect box) { this.text = text; this.box = box; }

        public String getText() { return text; }
        public Rect getBoundingBox() { return box; }
    }
}
