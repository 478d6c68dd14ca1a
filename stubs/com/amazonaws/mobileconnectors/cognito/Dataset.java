package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for AWS Cognito Sync's dataset (not served by Maven Central): string records kept in
 * SharedPreferences named after the dataset. There is no remote copy, so a sync only makes sure
 * the local writes are stored and then reports every record.
 */
public class Dataset {

    public interface SyncCallback {
        void onSuccess(Dataset dataset, List<Record> updatedRecords);

        boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

        boolean onDatasetDeleted(Dataset dataset, String datasetName);

        boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

        void onFailure(DataStorageException dse);
    }

    private final SharedPreferences mStore;

    Dataset(Context context, String datasetName) {
        mStore = context.getSharedPreferences("cognito_dataset_" + datasetName, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return mStore.getString(key, null);
    }

    public void put(String key, String value) {
        mStore.edit().putString(key, value).apply();
    }

    /**
     * This runs and calls back on the caller's thread, unlike Cognito Sync, which synchronizes on
     * a background thread.
     */
    public void synchronize(SyncCallback callback) {
        if (!mStore.edit().commit()) {
            callback.onFailure(new DataStorageException("Could not store the dataset"));
            return;
        }
        List<Record> records = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mStore.getAll().entrySet()) {
            records.add(new Record(entry.getKey(), (String) entry.getValue()));
        }
        callback.onSuccess(this, records);
    }
}
