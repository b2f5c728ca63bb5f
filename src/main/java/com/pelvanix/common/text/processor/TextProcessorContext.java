package com.pelvanix.common.text.processor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State that the actions of one text processor share: a JSON EMITTER whose output is read back
 * with {@link #getText()}, a multimap of collected values, the exceptions actions reported, and a
 * look at the line after the current one.
 */
public class TextProcessorContext {

    private static final Logger logger = LoggerFactory.getLogger(TextProcessorContext.class);
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    private final StringWriter text = new StringWriter();
    public final JsonGenerator EMITTER;
    private final Multimap<String, Object> map = ArrayListMultimap.create();
    private final List<Exception> exceptions = new ArrayList<>();
    private Pair<String, String[]> nextLine = Pair.of(null, null);

    TextProcessorContext() {
        try {
            EMITTER = JSON_FACTORY.createGenerator(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return what was written to the EMITTER so far */
    public String getText() {
        try {
            EMITTER.flush();
        } catch (IOException e) {
            reportException(e);
        }
        return text.toString();
    }

    public void addToMap(String key, Object value) {
        map.put(key, value);
    }

    /** @return the values collected with {@link #addToMap}, by key in the order added; modifiable */
    public Multimap<String, Object> getMap() {
        return map;
    }

    /** Records an exception of an action; processing goes on with the next line. */
    public void reportException(Exception e) {
        logger.warn("Text processing action failed: {}", e.toString());
        exceptions.add(e);
    }

    public List<Exception> getExceptions() {
        return exceptions;
    }

    /**
     * @return the line after the one being processed and its fields, without consuming it; both
     * null at the end of the input
     */
    public Pair<String, String[]> peekNextLine() {
        return nextLine;
    }

    void setNextLine(String line) {
        nextLine = line == null ? Pair.of(null, null) : Pair.of(line, TextProcessor.split(line));
    }
}
