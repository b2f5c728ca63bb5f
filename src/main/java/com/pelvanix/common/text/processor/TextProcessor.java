package com.pelvanix.common.text.processor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Line-by-line text processing in the manner of awk: every rule whose pattern is found in a line
 * runs its action on the line, in rule order. Actions share {@link #context}, which keeps what they
 * write and collect across lines and across calls of {@link #process}.
 */
public class TextProcessor {

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    private static final String[] NO_FIELDS = new String[0];

    public final TextProcessorContext context = new TextProcessorContext();

    private final Action begin;
    private final List<TextProcessorBuilder.Rule> rules;
    private final Action end;

    TextProcessor(Action begin, List<TextProcessorBuilder.Rule> rules, Action end) {
        this.begin = begin;
        this.rules = rules;
        this.end = end;
    }

    /**
     * Runs the begin action, the rules on every line of the input (lines numbered from 0), then the
     * end action.
     *
     * @throws UncheckedIOException when the input cannot be read
     */
    public void process(Reader input) {
        BufferedReader reader = new BufferedReader(input);
        try {
            if (begin != null) {
                begin.run(context, NO_FIELDS, null, -1);
            }
            String line = reader.readLine();
            int lineNum = 0;
            while (line != null) {
                String next = reader.readLine();
                context.setNextLine(next);
                String[] fields = split(line);
                for (TextProcessorBuilder.Rule rule : rules) {
                    if (rule.getPattern().matcher(line).find()) {
                        rule.getAction().run(context, fields, line, lineNum);
                    }
                }
                line = next;
                lineNum++;
            }
            context.setNextLine(null);
            if (end != null) {
                end.run(context, NO_FIELDS, null, lineNum);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the whitespace-separated fields of the line (none for a blank line) */
    static String[] split(String line) {
        String trimmed = line.trim();
        return trimmed.isEmpty() ? NO_FIELDS : WHITESPACE.split(trimmed);
    }
}
