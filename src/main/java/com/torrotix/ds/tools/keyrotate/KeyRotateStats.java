/*
 * Counts key-rotation activity per database table and per encryption key, and rolls those counts
 * up into totals. It is built from the normalized known key names. getTableStats(String) hands out
 * one TableStats per table, created on first request with its own zero KeyStats for each known
 * key. Recording goes through LongAdder counters and concurrent maps so workers on several threads
 * can share it. The read-side getters sum or merge over the tables present at call time, producing
 * new KeyStats objects rather than altering the per-table ones.
 */
package com.torrotix.ds.tools.keyrotate;

import static java.util.Objects.requireNonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class KeyRotateStats {
   /**
    * Records and provides usage statistics for a single key.
    */
   public static class KeyStats {
      /**
       * Orders by the normalized key name with String.compareTo, which is case-sensitive, so "B"
       * sorts before "a".
       */
      static final Comparator<KeyStats> BY_KEY = (a, b) -> a.getKey().compareTo(b.getKey());
      
      private final String key;
      /**
       * LongAdder lets many threads increment without locking; longValue returns a sum taken at
       * that moment, not a snapshot taken atomically across all three counters.
       */
      private final LongAdder replacements;
      private final LongAdder references;
      private final LongAdder failedDecryptions;

      KeyStats(String key) {
         this.key = key;
         requireNonNull(this.key);
         replacements = new LongAdder();
         references = new LongAdder();
         failedDecryptions = new LongAdder();
      }

      public String getKey() {
         return key;
      }

      public long getReplacements() {
         return replacements.longValue();
      }

      public long getReferences() {
         return references.longValue();
      }

      public long getFailedDecryptions() {
         return failedDecryptions.longValue();
      }

      void replaced() {
         replacements.increment();
      }

      void referenced() {
         references.increment();
      }

      void failedDecryption() {
         failedDecryptions.increment();
      }

      /**
       * Leaves both this and rhs unchanged: the result is a new KeyStats holding the sums, e.g.
       * references 3 and 2 merge to 5. Both must share a key or add throws
       * IllegalArgumentException.
       */
      KeyStats merge(KeyStats rhs) {
         KeyStats merged = copy();
         merged.add(rhs);
         return merged;
      }

      /**
       * Creates a copy that accumulates its stats independently of the source.
       * @return A new instance that starts with these stats and accumulates new stats separately.
       */
      KeyStats copy() {
         // new KeyStats(key) starts every counter at zero and add(this) brings in the current
         // counts, so a source with 3 references gives a copy with 3.
         KeyStats copied = new KeyStats(key);
         copied.add(this);
         return copied;
      }

      private void add(KeyStats rhs) {
         if (!key.equals(rhs.key))
            throw new IllegalArgumentException();
         
         replacements.add(rhs.replacements.longValue());
         references.add(rhs.references.longValue());
         failedDecryptions.add(rhs.failedDecryptions.longValue());
      }
   }
   
   /**
    * Records and provides table-specific statistics.
    */
   public static class TableStats {
      static final Comparator<TableStats> BY_TABLE = (a, b) -> a.getTable().compareTo(b.getTable());
      
      private final KeyNameNormalizer keyNameNormalizer;
      private final String table;
      /**
       * Fixed set of known keys for this table, filled before construction; recording only
       * increments the KeyStats inside it and never adds entries.
       */
      private final Map<String, KeyStats> knowns;
      private final ConcurrentMap<String, KeyStats> unknowns;
      private final LongAdder rowReads;
      private final LongAdder rowUpdates;
      private final LongAdder failedDecryptions;

      TableStats(KeyNameNormalizer keyNameNormalizer, String table, Map<String, KeyStats> knowns) {
         this.keyNameNormalizer = keyNameNormalizer;
         requireNonNull(this.keyNameNormalizer);
         this.table = table;
         requireNonNull(this.table);
         this.knowns = knowns;
         requireNonNull(this.knowns);
         unknowns = new ConcurrentHashMap<>();
         rowReads = new LongAdder();
         rowUpdates = new LongAdder();
         failedDecryptions = new LongAdder();
      }

      /**
       * @return The table associated to this statistics.
       */
      public String getTable() {
         return table;
      }

      public void recordRowUpdates(long updates) {
         if (updates < 0)
            throw new IllegalArgumentException();
         rowUpdates.add(updates);
      }

      public void recordRowRead() {
         rowReads.increment();
      }

      public void recordRowReads(long reads) {
         rowReads.add(reads);
      }
      
      public void recordKeyReplacement(String key) {
         recordKeyStat(key, KeyStats::replaced);
      }

      public void recordKeyReference(String key) {
         recordKeyStat(key, KeyStats::referenced);
      }

      public void recordKeyFailedDecryption(String key) {
         recordKeyStat(key, KeyStats::failedDecryption);
      }

      private void recordKeyStat(String key, Consumer<KeyStats> incrementer) {
         requireNonNull(key);
         requireNonNull(incrementer);
         
         key = keyNameNormalizer.normalize(key);
         KeyStats stat = knowns.get(key);
         // A name that is not among the known keys is dropped here without error; such names are
         // counted only through recordUnknownKey.
         if (stat != null)
            incrementer.accept(stat);
      }

      public void recordUnknownKey(String key) {
         requireNonNull(key);
         
         key = keyNameNormalizer.normalize(key);
         // computeIfAbsent creates a zero KeyStats the first time a name appears, and concurrent
         // first calls for one name get the same instance, so no reference is lost.
         KeyStats stat = unknowns.computeIfAbsent(key, KeyStats::new);
         stat.referenced();
      }

      public void recordFailedDecryption() {
         failedDecryptions.increment();
      }

      public List<KeyStats> getKeyStats() {
         // The list is a fresh snapshot of the map's values, but its elements are the live
         // KeyStats, so their counts can keep changing after the call.
         return Collections.unmodifiableList(new ArrayList<>(knowns.values()));
      }

      public List<KeyStats> getUnknownKeyStats() {
         return Collections.unmodifiableList(new ArrayList<>(unknowns.values()));
      }

      public long getRowUpdates() {
         return rowUpdates.longValue();
      }
      
      public long getRowReads() {
         return rowReads.longValue();
      }

      public long getFailedDecryptions() {
         return failedDecryptions.longValue();
      }

      public long getKeyReplacements() {
         return knowns.values()
               .stream()
               .mapToLong(KeyStats::getReplacements)
               .sum();
      }

      public long getKeyReferences() {
         return knowns.values()
               .stream()
               .mapToLong(KeyStats::getReferences)
               .sum();
      }
   }
   
   private final KeyNameNormalizer keyNameNormalizer;
   private final ConcurrentMap<String, TableStats> tables;
   /**
    * Template of zero-count KeyStats for every known key, copied for each new table and also fed
    * into aggregation so keys never seen in any table still appear with zero counts.
    */
   private final Map<String, KeyStats> zeros;
   
   /**
    * Constructs an aggregating and table-oriented stats accumulator.
    * @param keyNameNormalizer Normalizes key names for matching.
    * @param keys Adds the key names.
    */
   public KeyRotateStats(KeyNameNormalizer keyNameNormalizer, Collection<String> keys) {
      this.keyNameNormalizer = keyNameNormalizer;
      requireNonNull(this.keyNameNormalizer);
      tables = new ConcurrentHashMap<>();
      
      // Create the zero stats for each known key.
      Map<String, KeyStats> zeroStats = new HashMap<>();
      for (String k : keys) {
         // Aliases that normalize to the same name collapse into one entry, the later put
         // replacing the earlier zero.
         k = keyNameNormalizer.normalize(k);
         zeroStats.put(k, new KeyStats(k));
      }
      this.zeros = zeroStats;
   }
   
   /**
    * Supplies the table stats collector for a table.
    * @param table Identifies the table to record.
    * @return the table stats collector.
    */
   public TableStats getTableStats(String table) {
      requireNonNull(table);
      // computeIfAbsent builds a table's collector once per name, so concurrent callers for the
      // same table share it; copyZeros gives each table its own KeyStats so counts from different
      // tables never mix.
      return tables.computeIfAbsent(table, key -> new TableStats(keyNameNormalizer, table, copyZeros()));
   }

   /**
    * Supplies an unmodifiable list of the table-oriented stats collectors.
    * @return An unmodifiable list ordered by table name.  The list will not reflect
    *     late-arriving tables.
    */
   public List<TableStats> getTableStats() {
      ArrayList<TableStats> list = new ArrayList<>(tables.values());
      list.sort(TableStats.BY_TABLE);
      return Collections.unmodifiableList(list);
   }

   /**
    * Aggregates the key usage and replacement statistics into a list ordered by key name.
    * @return An unmodifiable list ordered by key name.
    */
   public List<KeyStats> getKeyStats() {
      return aggregateByKey(zeros, TableStats::getKeyStats);
   }

   /**
    * Provides usage statistics for unknown keys. 
    * @return An unmodifiable list of unknown key statistics ordered by key name.
    */
   public List<KeyStats> getUnknownKeyStats() {
      // An empty zero map means only keys actually recorded as unknown appear, with no placeholder
      // entries.
      return aggregateByKey(Collections.emptyMap(), TableStats::getUnknownKeyStats);
   }
   
   private List<KeyStats> aggregateByKey(Map<String, KeyStats> zeros, Function<TableStats, List<KeyStats>> accessor) {
      Stream<KeyStats> fromZeros = zeros.values().stream();
      Stream<KeyStats> fromTables = tables.values()
            .stream()
            .map(accessor)
            .flatMap(Collection::stream);
         
      // Groups every KeyStats by key and folds each group with merge: a zero entry for key k plus
      // table entries with references 4 and 1 give one new KeyStats for k with references 5.
      // Reducing without an identity yields an Optional, which is present for every group because
      // a group always has at least one element.
      List<KeyStats> list = Stream.concat(fromZeros, fromTables)
            .collect(Collectors.groupingBy(KeyStats::getKey, Collectors.reducing(KeyStats::merge)))
            .values()
            .stream()
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
      
      list.sort(KeyStats.BY_KEY);
      return Collections.unmodifiableList(list);
   }
   
   public long getRowUpdates() {
      return sum(TableStats::getRowUpdates);
   }
   
   public long getRowReads() {
      return sum(TableStats::getRowReads);
   }
   
   public long getFailedDecryptions() {
      return sum(TableStats::getFailedDecryptions);
   }
   
   public long getKeyReplacements() {
      return sum(TableStats::getKeyReplacements);
   }
   
   public long getKeyReferences() {
      return sum(TableStats::getKeyReferences);
   }
   
   private long sum(ToLongFunction<TableStats> accessor) {
      return tables.values()
            .stream()
            .mapToLong(accessor)
            .sum();
   }

   /**
    * @return A new copy of the table-specific zeros.
    */
   private Map<String, KeyStats> copyZeros() {
      // The HashMap copy alone would share the KeyStats objects with zeros; replaceAll swaps each
      // for an independent copy so a table's increments never touch the template.
      HashMap<String, KeyStats> copy = new HashMap<>(zeros);
      copy.replaceAll((key, stat) -> stat.copy());
      return copy;
   }
}
