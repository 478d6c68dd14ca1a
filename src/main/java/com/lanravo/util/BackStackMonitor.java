package com.lanravo.util;

/**
 * A fragment that handles Back itself; HomeActivity asks the visible ones first.
 */
public interface BackStackMonitor {
    /**
     * @return true when the fragment consumed the press
     */
    boolean onBackPressed();
}
