/*
 * Converts one kind of Persistent to and from its stored document form. The helper registry picks
 * a helper by the persistent's class when writing and by the document's root element name when
 * reading.
 */
package com.torrotix.air.vc;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

public interface VCHelper<T> {

    /**
     * @return the class of the objects this helper writes and restores
     */
    Class<T> getPersistentClass();

    /**
     * @return the root element name of the documents this helper restores
     */
    String getObjectElementName();

    /**
     * Writes the persistent to the output stream in its stored form.
     */
    void write(T persistent, OutputStream output);

    /**
     * Builds an object from a parsed document.
     */
    T restore(Document document);

    /**
     * Builds an object from the stored form read from the stream.
     */
    T restore(InputStream input);
}
