/*
 * Turns a property value into parameters by matching it against the rule's regex and taking the
 * capture groups. It also renders membership text that shows the regex in a simplified form.
 * sanitizeRegex does the simplifying: it rewrites common escapes as character classes, rejects
 * unsupported constructs, and can replace each group's contents with %s so that captured values
 * can be filled back in. The %s format is built on the first successful match and reused after
 * that.
 */
package com.pelvanix.programs.appsuggestion;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.appsuggestion.PrbRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class RegexPrbRuleProcessor extends BasePrbRuleProcessor {
    private Pattern pattern;
    private String membershipCriteriaFormat;

    public RegexPrbRuleProcessor(PrbRule rule) {
        super(rule);
        // The rule text is compiled once here, so an invalid pattern fails when the processor is
        // constructed.
        this.pattern = Pattern.compile(rule.getRule());
    }

    protected List<String> applyRule(String propertyValue) {
        Matcher m = this.pattern.matcher(propertyValue);
        // matches() requires the whole value to match; for example, pattern (\d+)-x on 12-x yields
        // [12].
        if (m.matches()) {
            List<String> result = new ArrayList<String>();
            this.parameterCount = m.groupCount();

            for (int i = 1; i <= this.parameterCount; ++i) {
                // If any group took no part in the match, the value yields no parameters at all.
                if (m.group(i) == null) {
                    return Collections.emptyList();
                }

                result.add(m.group(i));
            }

            this.calculateMembershipCriteriaFormat();
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    public String membershipCriteria(List<String> parameters, boolean matches, boolean includeParams) {
        String operation = matches ? " matches " : " not matches ";
        // With includeParams, the parameters fill the stored %s format in group order; that format
        // exists only after applyRule has matched once. Otherwise the whole rule is shown in
        // sanitized form.
        String expression = includeParams ? String.format(this.membershipCriteriaFormat, parameters.toArray()) : "'" + sanitizeRegex(this.rule.getRule()) + "'";
        String propertyName = NullOrEmpty.isFalse(this.rule.getFriendlyPropertyName()) ? this.rule.getFriendlyPropertyName() : this.rule.getProperty();
        return propertyName + operation + expression;
    }

    public List<Pair<Integer, Integer>> regexMatch(String propertyValue) {
        Matcher m = this.pattern.matcher(propertyValue);
        List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();
        if (m.matches()) {
            for (int i = 1; i <= m.groupCount(); ++i) {
                if (NullOrEmpty.isFalse(m.group(i))) {
                    // Positions are inclusive, so a group covering 12 in 12-x gives (0, 1). Groups
                    // that captured nothing are left out.
                    result.add(Pair.of(m.start(i), m.end(i) - 1));
                }
            }
        }

        return result;
    }

    private void calculateMembershipCriteriaFormat() {
        // The format is built only once, because the rule never changes and the first result holds
        // for every later call.
        if (NullOrEmpty.isFalse(this.membershipCriteriaFormat)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("'");
        sb.append(sanitizeRegex(this.rule.getRule(), true));
        sb.append("'");
        this.membershipCriteriaFormat = sb.toString();
    }

    public static String sanitizeRegex(String regex) {
        return sanitizeRegex(regex, false);
    }

    /**
     * With replaceGroup, ^ver(\d+)$ becomes ver(%s), because the group body is dropped and the
     * anchors are stripped. Without replaceGroup, the result is ver([0-9]+).
     */
    public static String sanitizeRegex(String regex, boolean replaceGroup) {
        Map<Character, String> regexConversions = ImmutableMap.of('d', "[0-9]",
                'D', "[^0-9]",
                'w', "[a-zA-Z0-9_]",
                'W', "[^a-zA-Z0-9_]");

        List<Character> unSupportedAnchors = ImmutableList.of('B', 'b');
        StringBuilder sb = new StringBuilder();

        boolean backslash = false;
        boolean left = false;
        for (int i = 0; i < regex.length(); ++i) {
            char ch = regex.charAt(i);
            // Handles the character after a backslash. Escapes inside a group being replaced are
            // dropped, \b and \B throw, and \d, \D, \w and \W become bracket classes. Any other
            // escape, such as \(, is kept, so escaped brackets never open or close a group.
            if (backslash) {
                backslash = false;
                if (left && replaceGroup) {
                    continue;
                }

                if (unSupportedAnchors.contains(ch)) {
                    throw new RuntimeException("Unsupported Anchor '" + ch + "' in Regex");
                }

                if (regexConversions.containsKey(ch)) {
                    sb.append(regexConversions.get(ch));
                } else {
                    sb.append('\\');
                    sb.append(ch);
                }

            } else {
                switch (ch) {
                    case '(':
                        // Only one group may be open at a time, so nested groups are rejected.
                        if (left) {
                            throw new RuntimeException("Too many left brackets");
                        }

                        sb.append(ch);
                        left = true;
                        break;
                    case ')':
                        if (left) {
                            if (replaceGroup) {
                                sb.append("%s");
                            }

                            sb.append(ch);
                            left = false;
                        } else {
                            throw new RuntimeException("Too many right brackets");
                        }
                        break;
                    default:
                        if (left && replaceGroup) {
                            continue;
                        }

                        sb.append(ch);
                        break;
                    case '\\':
                        backslash = true;
                }
            }
        }

        if (left) {
            throw new RuntimeException("Too many left brackets");
        } else if (backslash) {
            throw new RuntimeException("Incomplete escape at end");
        } else {
            // Leading ^ anchors and trailing unescaped $ anchors are removed, while an escaped \$
            // stays as a literal.
            while(sb.length() > 0 && sb.charAt(0) == '^') {
                sb.deleteCharAt(0);
            }

            while(sb.length() > 0 && sb.charAt(sb.length() - 1) == '$' && !isEscaped(sb, sb.length() - 1)) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }
    }

    public String getMembershipCriteriaFormat() {
        return this.membershipCriteriaFormat;
    }

    private static boolean isEscaped(StringBuilder sb, int index) {
        // Counts the backslashes directly before the index; an odd count means the character is
        // escaped, so in a\\$ the $ is not escaped.
        int count = 0;
        for (int j = index - 1; j >= 0 && sb.charAt(j) == '\\'; --j) {
            ++count;
        }

        return count % 2 == 1;
    }
}
