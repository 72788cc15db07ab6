/*
 * Reduces a JPA query's result list to a single value, the way Hibernate's unique result does: no
 * rows give null and one row gives that row.
 */
package com.torrotix.ds.persistence;

import java.util.List;

import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Hibernate-style unique result helpers for JPA queries.
 */
public class HBCompatUtil {

  public static <T> T uniqueResult(TypedQuery<T> q) {
    return uniqueResult(q.getResultList());
  }

  public static Object uniqueResult(Query q) {
    return uniqueResult(q.getResultList());
  }

  /**
   * The whole list is fetched before it is counted, so a query matching three rows throws
   * NonUniqueResultException instead of returning the first row.
   */
  public static <T> T uniqueResult(List<T> list) {
    int size = list.size();
    if (size == 0) {
      return null;
    }
    else if (size > 1) {
      throw new NonUniqueResultException("query returned mulitple results");
    }
    return list.get(0);
  }

  private HBCompatUtil() {
    throw new UnsupportedOperationException();
  }

}
