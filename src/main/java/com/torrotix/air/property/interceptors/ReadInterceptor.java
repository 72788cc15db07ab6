/*
 * Called by the property InterceptorRegistry for each property object of type T that is read; it
 * may check access or adjust the object, and vetoes by throwing.
 */
package com.torrotix.air.property.interceptors;

public interface ReadInterceptor<T> {

    void interceptRead(T target);
}
