package com.lanravo.model;

/**
 * One element of an API error body, which is a JSON array of {"message": ...}.
 */
public class Error {

    /**
     * Null when an element has no "message".
     */
    public String message;
}
