package com.lanravo.fragment.dialog;

import com.lanravo.R;

/** Canned kinds of {@link GeneralAlertDialog}: the message of each and which of its buttons show. */
public enum GeneralAlertDialogType {
    /**
     * A connection error shows only the OK button.
     */
    HTTP_CONNECTION_ERROR(R.string.dialog_http_connection_error, false, true);

    private final int mErrorMessage;
    private final boolean mShowCancel;
    private final boolean mShowOk;

    /**
     * Arguments in order: message, then whether Cancel shows, then whether OK shows.
     */
    GeneralAlertDialogType(int errorMessage, boolean showCancel, boolean showOk) {
        mErrorMessage = errorMessage;
        mShowCancel = showCancel;
        mShowOk = showOk;
    }

    /** A string resource id. */
    public int getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isShowCancel() {
        return mShowCancel;
    }

    public boolean isShowOk() {
        return mShowOk;
    }
}
