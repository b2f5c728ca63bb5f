package com.pelvanix.common.utils;

import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Splits command output into named blocks of lines, where an action decides which lines start and
 * end a block and what each block is called.
 */
public class BlockProcessorUtil {

    /** The block being read: its name, as set by {@link AbstractBlockProcessorAction#extractBlockName}. */
    public static class BlockDetails {
        public String blockNumber;
    }

    /**
     * Decides the blocks of a text. A block opens on a line for which isStartOfBlock is true (the
     * line is part of it) and closes after a line for which isEndOfBlock is true (also part of it),
     * which may be the opening line. Lines outside blocks are dropped.
     */
    public abstract static class AbstractBlockProcessorAction extends Action {

        protected final BlockDetails blockDetails = new BlockDetails();
        private final Map<String, String> blocks = new LinkedHashMap<>();
        private StringBuilder current;
        private boolean ignoringRemaining;
        private boolean validOutputStarted;

        /** @return a pattern after whose first match the rest of the block is dropped, or null */
        protected abstract Pattern getIgnoreRemainingBlockPattern();

        protected abstract boolean isStartOfBlock(String[] fields, String line, int lineNum);

        protected abstract boolean isEndOfBlock(String[] fields, String line, int lineNum);

        /** @return true when the output may begin with lines to skip until isValidOutputStart */
        protected abstract boolean canExistInvalidOutputAtStart();

        /**
         * @return true when the output may end in something other than a complete block; a block
         * still open at the end of the input is then dropped rather than kept
         */
        protected abstract boolean canExistInvalidOutputAtEnd();

        /** Sets blockDetails.blockNumber, the name of the block opened by the line. */
        protected abstract void extractBlockName(String line, String[] fields);

        /** @return whether the line is the first line of valid output (see canExistInvalidOutputAtStart) */
        protected boolean isValidOutputStart(String[] fields, String line, int lineNum) {
            return true;
        }

        @Override
        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            if (!validOutputStarted) {
                if (canExistInvalidOutputAtStart() && !isValidOutputStart(FIELDS, LINE, LINE_NUM)) {
                    return;
                }
                validOutputStarted = true;
            }
            if (current == null) {
                if (!isStartOfBlock(FIELDS, LINE, LINE_NUM)) {
                    return;
                }
                blockDetails.blockNumber = null;
                extractBlockName(LINE, FIELDS);
                current = new StringBuilder();
                ignoringRemaining = false;
            }
            Pattern ignore = getIgnoreRemainingBlockPattern();
            if (!ignoringRemaining && ignore != null && ignore.matcher(LINE).find()) {
                ignoringRemaining = true;
            }
            if (!ignoringRemaining) {
                current.append(LINE).append('\n');
            }
            if (isEndOfBlock(FIELDS, LINE, LINE_NUM)) {
                closeBlock();
            }
        }

        private void closeBlock() {
            String name = blockDetails.blockNumber == null ? String.valueOf(blocks.size() + 1) : blockDetails.blockNumber;
            blocks.put(name, current.toString());
            current = null;
        }

        Map<String, String> finish() {
            if (current != null) {
                if (canExistInvalidOutputAtEnd()) {
                    current = null;
                } else {
                    closeBlock();
                }
            }
            Map<String, String> result = new LinkedHashMap<>(blocks);
            blocks.clear();
            validOutputStarted = false;
            return result;
        }
    }

    /**
     * @return the blocks of the content by name, in the order they appear; a later block of the
     * same name replaces an earlier one
     */
    public Map<String, String> processBlockData(String content, AbstractBlockProcessorAction action) {
        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern("").action(action))
                .build();
        tp.process(new StringReader(content == null ? "" : content));
        return action.finish();
    }
}
