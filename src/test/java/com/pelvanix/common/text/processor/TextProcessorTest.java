/*
 * Exercises two line-driven parsers: a rule-based text processor that streams JSON through its
 * context emitter, and a block splitter whose start, end and ignore hooks decide which lines each
 * named block keeps.
 */
package com.pelvanix.common.text.processor;

import static org.junit.Assert.assertEquals;

import com.pelvanix.common.utils.BlockProcessorUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;

public class TextProcessorTest {

    @Test
    public void rulesRunInOrderOnMatchingLinesAndEmitJson() {
        // A one-element array lets the anonymous actions flip the flag, which a plain local could
        // not since it must be effectively final.
        final boolean[] seenHeader = {false};
        TextProcessor tp = new TextProcessorBuilder()
                .begin(Actions.START_ARRAY_ACTION)
                .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        // Rules run in the order added, so on the dashes line this one still finds
                        // the flag unset; otherwise it would emit {vlan:"----",mac:"----"}. The
                        // blank line has fewer than two fields and is skipped.
                        if (seenHeader[0] && FIELDS.length == 2) {
                            try {
                                CONTEXT.EMITTER.writeStartObject();
                                CONTEXT.EMITTER.writeStringField("vlan", FIELDS[0]);
                                CONTEXT.EMITTER.writeStringField("mac", FIELDS[1]);
                                CONTEXT.EMITTER.writeEndObject();
                            } catch (IOException e) {
                                CONTEXT.reportException(e);
                            }
                        }
                    }
                }))
                .rule(new TextProcessorBuilder.Rule().pattern("^----").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        seenHeader[0] = true;
                        // Line numbers start at 0, so the dashes line, second in the input, is
                        // recorded as 1.
                        CONTEXT.addToMap("header", LINE_NUM);
                    }
                }))
                .end(Actions.END_ARRAY_ACTION)
                .build();
        // Runs of spaces separate fields, so "10  aa:bb" gives two.
        tp.process(new StringReader("Vlan Mac\n---- ----\n10  aa:bb\n\n20  cc:dd\n"));
        // The begin and end actions supply the array brackets around the emitted objects.
        assertEquals("[{\"vlan\":\"10\",\"mac\":\"aa:bb\"},{\"vlan\":\"20\",\"mac\":\"cc:dd\"}]", tp.context.getText());
        assertEquals(List.of(1), new ArrayList<>(tp.context.getMap().get("header")));
    }

    @Test
    public void blocksEndWhereTheNextLineStartsOne() {
        BlockProcessorUtil.AbstractBlockProcessorAction action = new BlockProcessorUtil.AbstractBlockProcessorAction() {
            @Override
            protected Pattern getIgnoreRemainingBlockPattern() {
                return Pattern.compile("--More--");
            }

            @Override
            protected boolean isStartOfBlock(String[] fields, String line, int lineNum) {
                return line.startsWith("interface");
            }

            @Override
            protected boolean isEndOfBlock(String[] fields, String line, int lineNum) {
                // A block ends on its own last line when the next line opens another block or
                // there is no next line.
                String next = CONTEXT.peekNextLine().getLeft();
                return next == null || isStartOfBlock(null, next, lineNum + 1);
            }

            @Override
            protected boolean canExistInvalidOutputAtStart() {
                return false;
            }

            @Override
            protected boolean canExistInvalidOutputAtEnd() {
                return false;
            }

            @Override
            protected void extractBlockName(String line, String[] fields) {
                blockDetails.blockNumber = fields[1];
            }
        };
        // The leading banner line belongs to no block and is dropped; each name comes from the
        // second field of its start line.
        Map<String, String> blocks = new BlockProcessorUtil().processBlockData(
                "banner\ninterface Vlan10\n ip 1.1.1.1\n--More--\n ip 9.9.9.9\ninterface Vlan20\n ip 2.2.2.2\n", action);
        assertEquals(List.of("Vlan10", "Vlan20"), new ArrayList<>(blocks.keySet()));
        assertEquals("interface Vlan10\n ip 1.1.1.1\n", blocks.get("Vlan10"));
        assertEquals("interface Vlan20\n ip 2.2.2.2\n", blocks.get("Vlan20"));
    }
}
