package com.lanravo.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.auth.AWSCognitoIdentityProvider;
import com.amazonaws.auth.IdentityChangedListener;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Identity for the synced user settings. The identity service is outside and is not called: the
 * identity id is made on the device ("region:random UUID", kept per pool in SharedPreferences so
 * it stays across launches), and as no server issues a token, getToken() and refresh() return null.
 */
public class LanravoIdentityProvider implements AWSCognitoIdentityProvider {

    private static final String PREFS = "lanravo_identity";

    private final SharedPreferences mPrefs;
    private final String mIdentityPoolId;
    private final Regions mRegion;
    /**
     * Copy-on-write, so a listener can register or unregister while identityChanged iterates.
     */
    private final List<IdentityChangedListener> mListeners = new CopyOnWriteArrayList<>();
    private Map<String, String> mLogins = new HashMap<>();
    private String mIdentityId;

    /** The account id would name the pool's owner to the identity service; it is not needed here. */
    public LanravoIdentityProvider(Context context, String accountId, String identityPoolId, Regions region) {
        // The application context is used, so the provider does not keep an activity alive.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mIdentityPoolId = identityPoolId;
        mRegion = region;
    }

    @Override
    public synchronized String getIdentityId() {
        // After the first call, the id comes from memory and preferences are not read again.
        if (mIdentityId == null) {
            mIdentityId = mPrefs.getString(identityKey(), null);
            if (mIdentityId == null) {
                // For example, "us-east-1:" followed by a 36-character random UUID.
                mIdentityId = mRegion.getName() + ":" + UUID.randomUUID();
                // apply() writes in the background, and the in-memory id is used meanwhile.
                mPrefs.edit().putString(identityKey(), mIdentityId).apply();
            }
        }
        return mIdentityId;
    }

    @Override
    public String getIdentityPoolId() {
        return mIdentityPoolId;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public String refresh() {
        // Makes sure an identity id exists, then returns the null token.
        getIdentityId();
        return getToken();
    }

    @Override
    public void setLogins(Map<String, String> logins) {
        // Stored as given. A null or empty map makes isAuthenticated false.
        mLogins = logins;
    }

    @Override
    public Map<String, String> getLogins() {
        return mLogins;
    }

    @Override
    public boolean isAuthenticated() {
        return mLogins != null && !mLogins.isEmpty();
    }

    @Override
    public void registerIdentityChangedListener(IdentityChangedListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterIdentityChangedListener(IdentityChangedListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void identityChanged(String newIdentityId) {
        String oldIdentityId;
        // The id is swapped under the lock, and listeners run after it is released.
        synchronized (this) {
            oldIdentityId = mIdentityId;
            mIdentityId = newIdentityId;
            // A null id is stored too. Android's putString with null removes the key, so the next
            // getIdentityId makes a fresh id.
            mPrefs.edit().putString(identityKey(), newIdentityId).apply();
        }
        // Listeners hear only of a change to a different non-null id.
        if (newIdentityId != null && !newIdentityId.equals(oldIdentityId)) {
            for (IdentityChangedListener listener : mListeners) {
                listener.identityChanged(oldIdentityId, newIdentityId);
            }
        }
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    private String identityKey() {
        // One id per pool, so two pools on one device get different ids.
        return "identity_id." + mIdentityPoolId;
    }
}
