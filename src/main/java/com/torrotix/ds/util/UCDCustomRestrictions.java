/*
 * Criteria LIKE restrictions that Hibernate's Restrictions does not offer: a LIKE with an explicit
 * escape character, so values escaped with DatabaseUtil.escapeLikeExpression keep '%' and '_' as
 * literals, optionally case-insensitive.
 */
package com.torrotix.ds.util;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.LikeExpression;
import org.hibernate.criterion.MatchMode;

public final class UCDCustomRestrictions {

    private static final class UCDLikeExpression extends LikeExpression {
        private static final long serialVersionUID = 1L;

        UCDLikeExpression(String propertyName, String value, MatchMode matchMode) {
            super(propertyName, value, matchMode);
        }

        UCDLikeExpression(String propertyName, String value, MatchMode matchMode,
                Character escapeChar, boolean ignoreCase) {
            super(propertyName, value, matchMode, escapeChar, ignoreCase);
        }
    }

    private UCDCustomRestrictions() {
    }

    /**
     * A case-sensitive LIKE without an escape character; '%' and '_' in the value act as
     * wildcards.
     */
    public static Criterion like(String propertyName, String value, MatchMode matchMode) {
        return new UCDLikeExpression(propertyName, value, matchMode);
    }

    /**
     * A LIKE whose value was escaped with the given escape character.
     *
     * @param ignoreCase true to compare both sides in lower case
     */
    public static Criterion like(String propertyName, String value, char escapeChar,
            boolean ignoreCase, MatchMode matchMode) {
        return new UCDLikeExpression(propertyName, value, matchMode, Character.valueOf(escapeChar), ignoreCase);
    }
}
