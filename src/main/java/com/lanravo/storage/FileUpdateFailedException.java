package com.lanravo.storage;

/**
 * A failed OTA file update, with the HTTP code that caused it (-1 when there was no server answer).
 */
public class FileUpdateFailedException extends Exception
{
    private final int mCode;

    public FileUpdateFailedException(String message)
    {
        this(message, null, -1, null);
    }

    public FileUpdateFailedException(String message, String url, int code, Exception cause)
    {
        // A null or empty URL leaves the message as given; otherwise the URL is appended in
        // brackets, so message "Not found" with URL u reads "Not found (u)".
        super(url == null || url.isEmpty() ? message : message + " (" + url + ")", cause);
        mCode = code;
    }

    public int getCode()
    {
        return mCode;
    }
}
