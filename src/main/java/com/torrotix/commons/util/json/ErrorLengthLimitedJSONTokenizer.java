package com.torrotix.commons.util.json;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONTokener;

public class ErrorLengthLimitedJSONTokenizer
    extends JSONTokener
{
    private static final Logger log = Logger.getLogger(ErrorLengthLimitedJSONTokenizer.class);
    /**
     * Matches the parent's " at character N of <source>" form, which would otherwise include the
     * whole source.
     */
    private static final Pattern TOSTRING_PATTERN = Pattern.compile("^ at character (\\d+) of ");

    private String source;

    public ErrorLengthLimitedJSONTokenizer(String source)
    {
        super(source);
        this.source = source.trim();
    }

    /**
     * Shortens the parent's description so that only a limited part of the source is included.
     *
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        String s = getSuperToString();

        String indexStr;
        Matcher m = TOSTRING_PATTERN.matcher(s);
        if (m.find()) {
            indexStr = m.group(1);
            try {
                int index = Integer.parseInt(indexStr);
                // Replaces the full source with at most 32 characters around the error position.
                return " at character " + index + " of " + getLimitedSourceContext(index);
            }
            catch (NumberFormatException e) {
                log.debug(String.format("Cannot parse index: index=[%s]", indexStr), e);
            }
        }

        // Unrecognised format: keep only the first 64 characters.
        if (s.length() > 64) {
            s = s.substring(0, 64) + "...";
        }
        return s;
    }

    protected String getSuperToString()
    {
        return super.toString();
    }

    protected String getSource()
    {
        return this.source;
    }

    /**
     * Returns the source string up to 16 characters before and after the given character index.
     *
     * @param index the index of the character in the source string to use as the middle point.
     *
     * @return the source string up to 16 characters before and after the given character index,
     * possibly truncated (indicated by leading and trailing ellipsis), not <code>null</code>.
     */
    protected String getLimitedSourceContext(int index)
    {
        String source = getSource();
        int length = source.length();
        // Example: index 40 in a 100-character source gives 24..56 with "..." on both sides; index
        // 5 gives 0..21 with only a trailing "...".
        int start = Math.max(0, index - 16);
        int end = Math.min(length, index + 16);
        String context = source.substring(start, end);
        if (start != 0) {
            context = "..." + context;
        }
        if (end != length) {
            context = context + "...";
        }

        return context;
    }
}
