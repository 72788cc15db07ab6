/*
 * Rewrites regex matches in a string through a transform and counts the replacements in a
 * LongAdder that other threads can read. replace first scans only until an accepted match whose
 * transform result differs. If there is none, it returns the input without copying; otherwise it
 * rebuilds the string from that point onward.
 */
package com.torrotix.ds.tools.keyrotate;

import static java.util.Objects.requireNonNull;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PatternReplacer {
   private final Pattern pattern;
   private final Predicate<String> acceptor;
   private final Function<String, String> transform;
   private final LongAdder replacements;

   /**
    * Constructs a pattern replacer.
    * @param pattern Identifies replacement targets.
    * @param acceptor Rejects replacement targets.
    * @param transform Transforms accepted replacement targets into their replacements.
    */
   PatternReplacer(Pattern pattern, Predicate<String> acceptor, Function<String, String> transform) {
      this.pattern = pattern;
      requireNonNull(this.pattern);
      
      this.acceptor = acceptor;
      requireNonNull(this.acceptor);
      
      this.transform = transform;
      requireNonNull(this.transform);
      
      replacements = new LongAdder();
   }
   
   /**
    * Replaces accepted pattern matches with their replacements.
    * @param input The input to evaluate. Null returns null.
    * @return The input with matched patterns replaced.
    */
   String replace(String input) {
      if (input == null)
         return input;
      
      String replacement = null;
      boolean doReplacement = false;
      Matcher matcher = pattern.matcher(input);
      while (matcher.find()) {
         String match = matcher.group();
         if (!acceptor.test(match))
            continue;
         
         replacement = transform.apply(match);
         if (Cmp.isChanged(match, replacement)) {
            doReplacement = true;
            break;
         }
      }
      
      // With no changed match, the very same input object is returned.
      if (!doReplacement)
         return input;
      
      StringBuilder sb = new StringBuilder();
      // The matcher still sits on the first changed match, so everything before it, including
      // earlier rejected or unchanged matches, is copied verbatim: for "x A y B" with A unchanged
      // and B changed, "x A y " is copied before B's replacement.
      int start = matcher.start();
      if (start != 0)
         sb.append(input, 0, start);
      
      sb.append(replacement);
      replacements.increment();
      
      int prevEnd = matcher.end();
      // Every later accepted match goes through transform; prevEnd marks where the previous match ended so
      // the text between matches is copied unchanged.
      while (matcher.find()) {
         start = matcher.start();
         if (prevEnd < start)
            sb.append(input, prevEnd, start);
         
         String match = matcher.group();
         replacement = acceptor.test(match) ? transform.apply(match) : match;
         sb.append(replacement);
         if (replacement != match)
            replacements.increment();
         
         prevEnd = matcher.end();
      }
      
      // Copies any tail after the last match, such as " end" in "x B end".
      int length = input.length();
      if (prevEnd < length)
         sb.append(input, prevEnd, length);
      
      return sb.toString();
   }
   
   /**
    * @return The number of successful replacements.
    */
   long getReplacements() {
      return replacements.longValue();
   }
}
