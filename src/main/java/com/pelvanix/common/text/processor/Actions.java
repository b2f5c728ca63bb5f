package com.pelvanix.common.text.processor;

import java.io.IOException;

/**
 * Ready-made begin and end actions: wrapping the objects that the rules write to the context's
 * EMITTER in one JSON array.
 */
public final class Actions {

    public static final Action START_ARRAY_ACTION = new Action() {
        @Override
        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            try {
                CONTEXT.EMITTER.writeStartArray();
            } catch (IOException e) {
                CONTEXT.reportException(e);
            }
        }
    };

    public static final Action END_ARRAY_ACTION = new Action() {
        @Override
        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
            try {
                CONTEXT.EMITTER.writeEndArray();
            } catch (IOException e) {
                CONTEXT.reportException(e);
            }
        }
    };

    private Actions() {
    }
}
