package com.lanravo.model;

/**
 * A user's public profile. The home screen only requests it and reads nothing of the answer, so
 * no field is mapped.
 */
public class UserProfile {
}
