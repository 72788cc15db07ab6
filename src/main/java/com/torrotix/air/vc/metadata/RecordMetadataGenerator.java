/*
 * Produces the metadata rows of a record when it is written, and tells the metadata service which
 * records it is interested in (through filters on path or directory) so existing records can be
 * indexed in the background when a generator is added or its version changes.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public interface RecordMetadataGenerator {

    /**
     * The record column a filter tests.
     */
    enum GeneratorFilterField {
        PATH("path"),
        DIRECTORY("directory");

        private final String propertyName;

        GeneratorFilterField(String propertyName) {
            this.propertyName = propertyName;
        }

        /**
         * @return the PersistentRecord property holding the field
         */
        public String getPropertyName() {
            return propertyName;
        }
    }

    /**
     * How a filter compares; LIKE uses SQL wildcards (% and _).
     */
    enum GeneratorFilterComparison {
        EQ("="),
        LIKE("like");

        private final String hqlOperator;

        GeneratorFilterComparison(String hqlOperator) {
            this.hqlOperator = hqlOperator;
        }

        public String getHqlOperator() {
            return hqlOperator;
        }
    }

    /**
     * One condition on a record; a generator is interested in records matching any of its
     * filters.
     */
    final class GeneratorFilter {
        private final GeneratorFilterField field;
        private final GeneratorFilterComparison comparison;
        private final String value;

        public GeneratorFilter(GeneratorFilterField field, GeneratorFilterComparison comparison,
                String value) {
            this.field = Objects.requireNonNull(field);
            this.comparison = Objects.requireNonNull(comparison);
            this.value = Objects.requireNonNull(value);
        }

        public GeneratorFilterField getField() {
            return field;
        }

        public GeneratorFilterComparison getComparison() {
            return comparison;
        }

        public String getValue() {
            return value;
        }

        /**
         * Tests the filter against a record's path and directory in memory.
         */
        public boolean matches(String path, String directory) {
            String candidate = field == GeneratorFilterField.PATH ? path : directory;
            if (candidate == null) {
                return false;
            }
            if (comparison == GeneratorFilterComparison.EQ) {
                return value.equals(candidate);
            }
            return likeToPattern(value).matcher(candidate).matches();
        }

        private static Pattern likeToPattern(String like) {
            StringBuilder regex = new StringBuilder();
            StringBuilder literal = new StringBuilder();
            for (char c : like.toCharArray()) {
                if (c == '%' || c == '_') {
                    if (literal.length() > 0) {
                        regex.append(Pattern.quote(literal.toString()));
                        literal.setLength(0);
                    }
                    regex.append(c == '%' ? ".*" : ".");
                }
                else {
                    literal.append(c);
                }
            }
            if (literal.length() > 0) {
                regex.append(Pattern.quote(literal.toString()));
            }
            return Pattern.compile(regex.toString(), Pattern.DOTALL);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof GeneratorFilter)) {
                return false;
            }
            GeneratorFilter other = (GeneratorFilter) obj;
            return field == other.field && comparison == other.comparison && value.equals(other.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(field, comparison, value);
        }

        @Override
        public String toString() {
            return field.getPropertyName() + " " + comparison.getHqlOperator() + " '" + value + "'";
        }
    }

    /**
     * Builds the metadata rows for one record of a persistent being written. A persistent the
     * generator does not handle yields an empty collection.
     */
    Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent p);

    /**
     * @return the filters selecting the records this generator indexes
     */
    Collection<GeneratorFilter> getFilters();

    /**
     * @return a version number; raising it makes the metadata service index all records again
     */
    int getGeneratorVersion();

    /**
     * @return the name shown for this generator
     */
    String getGeneratorDisplayName();

    /**
     * @return the HA lock that keeps two servers from indexing for this generator at once
     */
    UUID getLockId();
}
