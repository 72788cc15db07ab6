/*
 * An Appendable that discards everything appended to it. GlobCompiler.isValidSyntax translates
 * into it when only the error result of the translation matters.
 */
package com.torrotix.ds.glob;

class NoOpAppendable implements Appendable {
    static final NoOpAppendable INSTANCE = new NoOpAppendable();

    private NoOpAppendable() {
    }

    @Override
    public Appendable append(CharSequence csq) {
        return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) {
        return this;
    }

    @Override
    public Appendable append(char c) {
        return this;
    }
}
