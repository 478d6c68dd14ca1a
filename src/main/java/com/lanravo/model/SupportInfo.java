package com.lanravo.model;

/**
 * Where the help centre's categories are read from.
 */
public class SupportInfo {

    private String helpCategoriesUrl;

    public String getHelpCategoriesUrl() {
        return helpCategoriesUrl;
    }
}
