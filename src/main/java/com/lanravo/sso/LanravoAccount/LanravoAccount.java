package com.lanravo.sso.LanravoAccount;

import android.content.Context;

/**
 * One account stored on the device: user name, user id and password. LanravoAccountManager keeps
 * the list as Gson JSON in its encrypted file. Two accounts are equal when their names match
 * regardless of case, as LanravoAccountManager finds them.
 */
public class LanravoAccount
{
    /**
     * Package-private, so classes in this package read and set it directly.
     */
    String name;
    private String userId;
    private String password;

    /** The context is not kept: the account is written out with Gson. */
    public LanravoAccount(String username, String userId, Context context)
    {
        // The password starts null until setPassword is called.
        this.name = username;
        this.userId = userId;
    }

    public String getName()
    {
        return name;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    @Override
    public boolean equals(Object other)
    {
        // A null name equals nothing, not even the account itself.
        return other instanceof LanravoAccount && name != null && name.equalsIgnoreCase(((LanravoAccount) other).name);
    }

    @Override
    public int hashCode()
    {
        // Lowercased so that names equal regardless of case hash alike: "Sam" and "SAM" both hash
        // as "sam".
        return name == null ? 0 : name.toLowerCase().hashCode();
    }
}
