package com.amazonaws.mobileconnectors.cognito;

/**
 * Stand-in for AWS Cognito Sync's conflict type (not served by Maven Central). With no remote
 * copy, no conflict ever arises, so none is made.
 */
public class SyncConflict {
}
