package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

/**
 * Stand-in for AWS Cognito Sync's manager (not served by Maven Central). Datasets live only on
 * the device; the region and credentials would reach the remote copy, which does not exist here.
 */
public class CognitoSyncManager {

    private final Context mContext;

    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
        mContext = context.getApplicationContext();
    }

    public Dataset openOrCreateDataset(String datasetName) {
        return new Dataset(mContext, datasetName);
    }
}
