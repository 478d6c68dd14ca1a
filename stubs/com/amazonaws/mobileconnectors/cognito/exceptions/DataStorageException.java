package com.amazonaws.mobileconnectors.cognito.exceptions;

import com.amazonaws.AmazonClientException;

/**
 * Stand-in for AWS Cognito Sync's storage error (not served by Maven Central): the local dataset
 * store could not be written.
 */
public class DataStorageException extends AmazonClientException {

    public DataStorageException(String message) {
        super(message);
    }
}
