// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model;

/**
 * Base of a stored document, named by its id. No caller reads the id back, so it has no getter.
 */
public class Document<T> {

    private T id;

    protected Document() {
    }

    protected Document(T id) {
        this.id = id;
    }
}
