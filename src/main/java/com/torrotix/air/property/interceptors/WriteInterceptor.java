/*
 * Called by the property InterceptorRegistry for each property object of type T that is written; it
 * may check access or adjust the object, and vetoes by throwing.
 */
package com.torrotix.air.property.interceptors;

public interface WriteInterceptor<T> {

    void interceptWrite(T target);
}
