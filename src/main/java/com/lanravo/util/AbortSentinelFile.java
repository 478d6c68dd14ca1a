package com.lanravo.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * A small file in the app's files directory naming the match in play and, once it happens, how the
 * app was left mid-match. Being a file, it outlives the process, so the next launch can report it.
 */
public class AbortSentinelFile {

    /**
     * Why a match was aborted; {@code toString()} is sent to the server as {@code abort_state}.
     */
    public enum MatchAbortType {
        INTENTIONAL_ABORT,
        BACKGROUNDED,
        TERMINATED
    }

    private static final String FILE_NAME = "lanravo_abort_sentinel.json";
    private static final String USER_ID = "user_id";
    private static final String MATCH_ID = "match_id";
    private static final String ABORT_TYPE = "abort_type";

    private final File mFile;

    String userId;
    String matchId;
    /** Null while the match is simply in play. */
    MatchAbortType abortType;

    AbortSentinelFile(Context context) {
        mFile = new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * @return true when the file names a match; an unreadable file is deleted and counts as none.
     */
    boolean read() {
        if (!mFile.exists()) {
            return false;
        }
        // The "\A" delimiter makes next() return the whole file as one token. An empty file throws
        // NoSuchElementException, which is caught below.
        try (Scanner scanner = new Scanner(mFile, "UTF-8").useDelimiter("\\A")) {
            JSONObject json = new JSONObject(scanner.next());
            // A missing key reads as null. write() leaves a null field out, so nulls round-trip.
            userId = json.optString(USER_ID, null);
            matchId = json.optString(MATCH_ID, null);
            String type = json.optString(ABORT_TYPE, null);
            // An unknown type name throws IllegalArgumentException, and the file is then deleted
            // as unreadable.
            abortType = type != null ? MatchAbortType.valueOf(type) : null;
            // A readable file with no match id counts as none but is kept.
            return matchId != null;
        } catch (IOException | JSONException | RuntimeException e) {
            ContraUtils.log("AbortSentinelFile", "e", e, "Unreadable abort sentinel file");
            delete();
            return false;
        }
    }

    void write() {
        // Opening the stream truncates the file. A write that fails midway can leave partial JSON,
        // which read() then deletes.
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            JSONObject json = new JSONObject()
                    .put(USER_ID, userId)
                    .put(MATCH_ID, matchId)
                    .put(ABORT_TYPE, abortType != null ? abortType.name() : null);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            ContraUtils.log("AbortSentinelFile", "e", e, "Could not write the abort sentinel file");
        }
    }

    void delete() {
        // The result is ignored; deleting a missing file does nothing.
        mFile.delete();
    }
}
