// Stand-in for ML Kit's Text result (com.google.mlkit.vision.text): not the real library. The text
// read from an image as blocks of lines (of words); text of a block joins its lines with "\n", and
// the whole text joins the blocks with "\n".
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Text {
    private final String text;
    private final List<TextBlock> textBlocks;

    public Text(String text, List<TextBlock> textBlocks) {
        this.text = text;
        this.textBlocks = Collections.unmodifiableList(new ArrayList<>(textBlocks));
    }

    /** Builds the result from blocks given as lists of line strings. */
    public static Text fromLines(List<List<String>> blocks) {
        List<TextBlock> built = new ArrayList<>();
        List<String> blockTexts = new ArrayList<>();
        for (List<String> block : blocks) {
            List<Line> lines = new ArrayList<>();
            for (String l : block) lines.add(new Line(l));
            TextBlock b = new TextBlock(String.join("\n", block), lines);
            built.add(b);
            blockTexts.add(b.getText());
        }
        return new Text(String.join("\n", blockTexts), built);
    }

    public String getText() { return text; }

    public List<TextBlock> getTextBlocks() { return textBlocks; }

    public static class TextBlock {
        private final String text;
        private final List<Line> lines;

        public TextBlock(String text, List<Line> lines) {
            this.text = text;
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
        }

        public String getText() { return text; }

        public List<Line> getLines() { return lines; }
    }

    public static class Line {
        private final String text;
        private final List<Element> elements;

        public Line(String text) {
            this.text = text;
            List<Element> words = new ArrayList<>();
            for (String w : text.trim().split("\\s+")) {
                if (!w.isEmpty()) words.add(new Element(w));
            }
            this.elements = Collections.unmodifiableList(words);
        }

        public String getText() { return text; }

        public List<Element> getElements() { return elements; }
    }

    public static class Element {
        private final String text;

        public Element(String text) {
            this.text = text;
        }

        public String getText() { return text; }
    }
}
