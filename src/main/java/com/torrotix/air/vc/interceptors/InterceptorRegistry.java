/*
 * Holds one process-wide set of read, write and dirty interceptors. Callers add to these sets, and
 * interceptRead and interceptWrite run the matching set against a Persistent in the order the
 * interceptors were registered. All list access goes through the instance lock. Each dispatch
 * walks a copy taken under that lock, so interceptors run without the lock held and may register
 * others or clear the registry without disturbing the loop already in progress.
 */
package com.torrotix.air.vc.interceptors;

import com.torrotix.air.vc.Persistent;

import java.util.ArrayList;
import java.util.List;

public class InterceptorRegistry {   
    private static InterceptorRegistry instance = new InterceptorRegistry();
    
    public static InterceptorRegistry getInstance() {
        return instance;
    }
    
    private List<DirtyInterceptor> dirtyInterceptors = new ArrayList<>();
    private List<WriteInterceptor> writeInterceptors = new ArrayList<>();
    private List<ReadInterceptor> readInterceptors = new ArrayList<>();
    
    public synchronized void registerDirtyInterceptor(DirtyInterceptor interceptor) {
        dirtyInterceptors.add(interceptor);
    }
    
    public synchronized void registerWriteInterceptor(WriteInterceptor interceptor) {
        writeInterceptors.add(interceptor);
    }
    
    public synchronized void registerReadInterceptor(ReadInterceptor interceptor) {
        readInterceptors.add(interceptor);
    }
    
    public synchronized List<DirtyInterceptor> getDirtyInterceptors() {
        return new ArrayList<>(dirtyInterceptors);
    }
    
    public synchronized List<WriteInterceptor> getWriteInterceptors() {
        return new ArrayList<>(writeInterceptors);
    }
    
    public synchronized List<ReadInterceptor> getReadInterceptors() {
        return new ArrayList<>(readInterceptors);
    }
    
    public synchronized void clear() {
        readInterceptors.clear();
        writeInterceptors.clear();
        dirtyInterceptors.clear();
    }
    
    public void interceptRead(Persistent persistent) {
        // An interceptor that throws ends the loop, so the later ones are skipped for this call.
        // The same interceptor registered twice runs twice.
        for(ReadInterceptor interceptor: getReadInterceptors()) {
            interceptor.interceptRead(persistent);
        }
    }
    
    public void interceptWrite(Persistent persistent) {
        for(WriteInterceptor interceptor: getWriteInterceptors()) {
            interceptor.interceptWrite(persistent);
        }
    }
}
