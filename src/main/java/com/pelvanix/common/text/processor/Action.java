package com.pelvanix.common.text.processor;

/**
 * What a rule of a {@link TextProcessor} does with a line it matches. While it runs, CONTEXT is the
 * context of the processor that calls it.
 */
public abstract class Action {

    protected TextProcessorContext CONTEXT;

    /**
     * @param FIELDS   the line split on whitespace (empty for a blank line)
     * @param LINE     the line as read
     * @param LINE_NUM the line's number, 0 for the first line
     */
    public abstract void execute(String[] FIELDS, String LINE, int LINE_NUM);

    final synchronized void run(TextProcessorContext context, String[] fields, String line, int lineNum) {
        CONTEXT = context;
        try {
            execute(fields, line, lineNum);
        } finally {
            CONTEXT = null;
        }
    }
}
