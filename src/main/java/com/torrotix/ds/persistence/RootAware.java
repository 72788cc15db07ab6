/*
 * Lets a child entity name the root entity whose version its changes should advance.
 */
package com.torrotix.ds.persistence;

/**
 * Implemented by entities whose changes should increment the version of their root entity.
 */
public interface RootAware<T> {

    public T getRootEntity();

}
