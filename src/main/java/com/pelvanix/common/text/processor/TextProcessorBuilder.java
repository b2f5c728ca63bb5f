package com.pelvanix.common.text.processor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds a {@link TextProcessor}: an optional begin action, rules (a pattern and an action) tried in
 * order on every line, and an optional end action.
 */
public class TextProcessorBuilder {

    /** A regular expression searched for in each line, and the action run on lines where it is found. */
    public static class Rule {
        private Pattern pattern;
        private Action action;

        public Rule pattern(String regex) {
            this.pattern = Pattern.compile(regex);
            return this;
        }

        public Rule action(Action action) {
            this.action = action;
            return this;
        }

        Pattern getPattern() {
            return pattern;
        }

        Action getAction() {
            return action;
        }
    }

    private Action begin;
    private Action end;
    private final List<Rule> rules = new ArrayList<>();

    /** The action run once before the first line. */
    public TextProcessorBuilder begin(Action action) {
        this.begin = action;
        return this;
    }

    /** The action run once after the last line. */
    public TextProcessorBuilder end(Action action) {
        this.end = action;
        return this;
    }

    public TextProcessorBuilder rule(Rule rule) {
        if (rule.getPattern() == null || rule.getAction() == null) {
            throw new IllegalArgumentException("A rule needs a pattern and an action");
        }
        rules.add(rule);
        return this;
    }

    public TextProcessor build() {
        return new TextProcessor(begin, new ArrayList<>(rules), end);
    }
}
