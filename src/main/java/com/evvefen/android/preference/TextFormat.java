/*
 * Holds the three text parts of a label as plain public fields, built directly or through Builder.
 * Builder only records values and hands them to the constructor, which takes the parentheses part
 * first.
 */
package com.evvefen.android.preference;

/**
 * The three parts of a formatted label: the prefix, the part in parentheses and the suffix. Any
 * of them may hold wildcards that TextFormatPreferenceSet replaces.
 */
public class TextFormat {

    public String prefix;
    public String parentheses;
    public String suffix;

    /**
     * Note the order: the parentheses part comes first, then the prefix, then the suffix.
     */
    public TextFormat(String parentheses, String prefix, String suffix) {
        this.parentheses = parentheses;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Any part not set stays null in the built TextFormat; setters return the builder so calls
     * chain.
     */
    public static class Builder {
        private String mPrefix;
        private String mParentheses;
        private String mSuffix;

        public Builder prefix(String prefix) {
            mPrefix = prefix;
            return this;
        }

        public Builder parentheses(String parentheses) {
            mParentheses = parentheses;
            return this;
        }

        public Builder suffix(String suffix) {
            mSuffix = suffix;
            return this;
        }

        public TextFormat build() {
            // Passes mParentheses first to match the constructor's order; swapping these would
            // silently exchange the prefix and the parentheses part.
            return new TextFormat(mParentheses, mPrefix, mSuffix);
        }
    }
}
