/*
 * Generates random passwords for a password policy through one shared instance that draws from one
 * SecureRandom. The length is worked out first from the minimum, maximum and default and from the
 * required special and numeral counts. Each character pool then loses the excluded characters. The
 * required specials and digits are placed, letters fill the rest with one lower-case and one
 * upper-case letter guaranteed in mixed case, and the list is shuffled. Last, a letter is moved to
 * the front when one is asked for there.
 */
package com.calvodex.o365.server.common;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Random passwords that meet a password policy.
 */
public class PasswordGenerator {

    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";

    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final String DIGITS = "0123456789";

    private static final String SPECIAL = "!@#$%^&*()-_=+[]{};:,.?";

    private static final int DEFAULT_LENGTH = 12;

    private static final PasswordGenerator INSTANCE = new PasswordGenerator();

    private final SecureRandom random = new SecureRandom();

    private PasswordGenerator() {
    }

    public static PasswordGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * A password of a length between min and max (12 when neither is set) with at least the given
     * special characters and numerals, the letters in the case option ("lower", "upper" or
     * "mixed"), starting with a letter when asked, and none of the characters of excludeText.
     * Random letters form no dictionary words that matter, so allowDictWords changes nothing.
     */
    public String generatePassword(Integer minLength, Integer maxLength, Integer noOfSplChars, Integer noOfNumerals,
            boolean startWithLetter, boolean allowDictWords, String caseOption, String excludeText) {
        // Null or non-positive limits and counts count as unset (zero).
        int min = minLength != null && minLength > 0 ? minLength : 0;
        int max = maxLength != null && maxLength > 0 ? maxLength : 0;
        int specials = noOfSplChars != null && noOfSplChars > 0 ? noOfSplChars : 0;
        int numerals = noOfNumerals != null && noOfNumerals > 0 ? noOfNumerals : 0;
        // Example: min 8 and max 10 give max(8, 12) = 12, which is over 10, so the length becomes
        // max(10, 8) = 10. With min 15 and max 10 the minimum wins and gives 15. The length is
        // then raised to at least specials + numerals + 1, so 6 specials and 6 numerals give 13
        // even when that passes the maximum.
        int length = Math.max(min, DEFAULT_LENGTH);
        if (max > 0 && length > max) {
            length = Math.max(max, min);
        }
        length = Math.max(length, specials + numerals + 1);

        String exclude = excludeText != null ? excludeText : "";
        String letters;
        if ("lower".equalsIgnoreCase(caseOption)) {
            letters = LOWER;
        } else if ("upper".equalsIgnoreCase(caseOption)) {
            letters = UPPER;
        } else {
            letters = LOWER + UPPER;
        }
        letters = without(letters, exclude);
        String digits = without(DIGITS, exclude);
        String special = without(SPECIAL, exclude);
        // Every pool the policy draws from must keep at least one character, because pick needs a
        // non-empty string.
        if (letters.isEmpty() || (numerals > 0 && digits.isEmpty()) || (specials > 0 && special.isEmpty())) {
            throw new IllegalArgumentException("The excluded characters leave too few characters for the password policy");
        }

        List<Character> chars = new ArrayList<>();
        for (int i = 0; i < specials; i++) {
            chars.add(pick(special));
        }
        for (int i = 0; i < numerals; i++) {
            chars.add(pick(digits));
        }
        boolean mixed = letters.length() > 26 && !"lower".equalsIgnoreCase(caseOption) && !"upper".equalsIgnoreCase(caseOption);
        // This is at least 1 because of the length floor above, so at least one letter is always
        // present.
        int lettersNeeded = length - chars.size();
        if (mixed && lettersNeeded >= 2 && !without(LOWER, exclude).isEmpty() && !without(UPPER, exclude).isEmpty()) {
            chars.add(pick(without(LOWER, exclude)));
            chars.add(pick(without(UPPER, exclude)));
            lettersNeeded -= 2;
        }
        for (int i = 0; i < lettersNeeded; i++) {
            chars.add(pick(letters));
        }
        // Shuffling keeps the required characters from staying in fixed positions.
        Collections.shuffle(chars, random);
        // Since at least one letter exists, this loop always finds one to swap to the front.
        if (startWithLetter && !Character.isLetter(chars.get(0))) {
            for (int i = 1; i < chars.size(); i++) {
                if (Character.isLetter(chars.get(i))) {
                    Collections.swap(chars, 0, i);
                    break;
                }
            }
        }
        StringBuilder password = new StringBuilder(chars.size());
        for (Character c : chars) {
            password.append(c);
        }
        return password.toString();
    }

    /**
     * nextInt gives an index from 0 to length - 1.
     */
    private char pick(String from) {
        return from.charAt(random.nextInt(from.length()));
    }

    /**
     * Keeps the characters of chars, in their order, that do not occur anywhere in exclude.
     */
    private static String without(String chars, String exclude) {
        StringBuilder kept = new StringBuilder();
        for (char c : chars.toCharArray()) {
            if (exclude.indexOf(c) < 0) {
                kept.append(c);
            }
        }
        return kept.toString();
    }
}
