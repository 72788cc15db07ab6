/*
 * Describes one filter on stored metadata: which generator class wrote it, which key, and how the
 * stored value must compare to the given value. The comparison enum turns this into either a
 * Hibernate Criterion on a named property or a JPA Criteria Predicate on an expression, always
 * with the condition's value on the right-hand side. The key and generator name are exposed only
 * through getters, so the caller matches them separately. All four parts are required and checked
 * for null at construction.
 */
package com.torrotix.air.vc.metadata;

import java.util.Objects;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class RecordMetadataCondition {
    private Class<? extends RecordMetadataGenerator> metadataGeneratorClass;
    private String key;
    private String value;
    private MetadataComparison comparison;
    
    public static enum MetadataComparison {
        EQ("=") {
            @Override
            Criterion createRestriction(String param, String value) {
                return Restrictions.eq(param, value);
            }

            @Override
            Predicate createPredicate(CriteriaBuilder cb, Expression<String> param, String value) {
                return cb.equal(param, value);
            }
        },
        /**
         * The value is used as a LIKE pattern exactly as given, so any wildcard such as % must
         * already be in it.
         */
        LIKE("like") {
            @Override
            Criterion createRestriction(String param, String value) {
                return Restrictions.like(param, value);
            }

            @Override
            Predicate createPredicate(CriteriaBuilder cb, Expression<String> param, String value) {
                return cb.like(param, value);
            }
        },
        /**
         * The Criteria form lowers both the column side and the value. For example, column text
         * 'ReadMe' lowers to 'readme', which matches both the pattern 'read%' and 'Read%'.
         */
        ILIKE("ilike") {
            @Override
            Criterion createRestriction(String param, String value) {
                return Restrictions.ilike(param, value);
            }

            @Override
            Predicate createPredicate(CriteriaBuilder cb, Expression<String> param, String value) {
                return cb.like(cb.lower(param), value.toLowerCase());
            }
        };
        
        /**
         * Operator text for hand-built HQL queries; the constructor rejects null.
         */
        private final String hqlOperator;
        
        MetadataComparison(String hqlOperator) {
            this.hqlOperator = hqlOperator;
            Objects.requireNonNull(hqlOperator);
        }
        
        String getHqlOperator() {
            return hqlOperator;
        }
        
        abstract Criterion createRestriction(String param, String value);
        
        abstract Predicate createPredicate(CriteriaBuilder cb, Expression<String> param, String value);
    }
    
    /**
     * Each argument is checked right after it is stored. A null throws NullPointerException, and
     * the partly built object is discarded.
     */
    public RecordMetadataCondition(Class<? extends RecordMetadataGenerator> metadataGeneratorClass, String key, String value, MetadataComparison comparison) {
        this.metadataGeneratorClass = metadataGeneratorClass;
        Objects.requireNonNull(metadataGeneratorClass);
        this.key = key;
        Objects.requireNonNull(key);
        this.value = value;
        Objects.requireNonNull(value);
        this.comparison = comparison;
        Objects.requireNonNull(comparison);
    }
    
    public String getGeneratorName() {
        return metadataGeneratorClass.getName();
    }
    
    public String getKey() {
        return key;
    }
    
    public String getValue() {
        return value;
    }
    
    public MetadataComparison getComparison() {
        return comparison;
    }
    
    public String getHqlOperator() {
        return comparison.getHqlOperator();
    }

    public Criterion createRestriction(String param) {
        return comparison.createRestriction(param, value);
    }
    
    public Predicate createPredicate(CriteriaBuilder cb, Expression<String> param) {
        return comparison.createPredicate(cb, param, value);
    }
}
