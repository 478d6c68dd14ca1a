/*
 * Builds, shows and wires up a modal error dialog as a DialogFragment. The newInstance factories
 * put the title, message and button text (strings or resource ids) into the arguments bundle. Some
 * factories also write static state: the cancel, ok and retry flags, the listener and the
 * exclamation-icon flag. The overloads that take a RetrofitError first send a tracking event.
 * show() copies the static button flags into the arguments, moves the listener into the instance,
 * restores the static defaults and then adds the fragment under TAG. onCreateDialog inflates the
 * layout and sets view visibility and text from the arguments.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.Error;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.InputStreamReader;
import java.util.HashMap;

import retrofit.RetrofitError;

/**
 * Replaces Android AlertDialog for displaying generic error system modals
 *
 */
public class GeneralAlertDialog extends DialogFragment {
	/**
	 * show() uses this tag both to find and dismiss a dialog that is already showing and to add
	 * the new one, so a newly shown dialog replaces the previous one.
	 */
	public static final String TAG = GeneralAlertDialog.class.getCanonicalName();

	/**
	 * These are keys for the arguments bundle. In onCreateDialog, a text key (message, title or
	 * button) wins over the matching resource-id key when both are present.
	 */
	private static final String ARG_MESSAGE = ".message";
	private static final String ARG_BUTTON = ".button";
	private static final String ARG_TITLE = ".title";
	private static final String ARG_BUTTON_ID = ".buttonID";
	private static final String ARG_MESSAGE_ID = ".messageID";
	private static final String ARG_TITLE_ID = ".titleID";
	private static final String ARG_ALLOW_CANCEL = ".allowCancel";
	private static final String ARG_SHOW_OK = ".showOk";
	private static final String ARG_SHOW_RETRY = ".showRetry";

	/**
	 * Only some factories set this flag, and show() neither copies nor resets it. onCreateDialog
	 * reads whatever value the most recent factory call left.
	 */
	private static boolean mShowExclamator;
	/**
	 * The listener and button choices set up, by a factory or the static setters, for the dialog
	 * about to be shown. show() hands them to that dialog (the buttons in its arguments, so a
	 * rebuild after rotation keeps them) and puts the defaults back for the next dialog.
	 */
	private static NoticeDialogListener mListener;
	/**
	 * show() writes these three flags into the arguments and then puts these defaults back.
	 */
	private static boolean allowCancel = true;
	private static boolean showOkButton = false;
	private static boolean showRetryButton = false;
	/** The listener this dialog's buttons call, taken from mListener by show(). */
	private NoticeDialogListener mNoticeListener;
	/**
	 * onCreateDialog hides the cancel button when this is false, whatever allowCancel says.
	 */
	private boolean showCancelButton = true;
	/**
	 * This text is kept only in the instance field, not in the arguments bundle. onCreateDialog
	 * applies it only when the ok button is shown.
	 */
	private String mOkButtonText = null;

	/**
	 * The retry and ok buttons call the positive method. The cancel button calls the negative one.
	 */
	public interface NoticeDialogListener {
		void onDialogPositiveClick(DialogFragment dialog);

		void onDialogNegativeClick(DialogFragment dialog);
	}

	/**
	 * Set a {@link NoticeDialogListener} whose OnDialogPositiveClick() and onDialogNegativeClick() methods will be
	 * called when the user chooses a positive or negative button.
	 * 
	 * @param listener {@link NoticeDialogListener} instance
	 */
	public static void setListener(NoticeDialogListener listener) {
		mListener = listener;
	}

	/**
	 * Allow ok button to be shown
	 * 
	 * @param show boolean, show button or not
	 */
	public static void setShowOkButton(boolean show) {
		GeneralAlertDialog.showOkButton = show;
	}

	/**
	 * Allow retry button to be shown
	 * 
	 * @param show boolean, show button or not
	 */
	public static void setShowRetryButton(boolean show) {
		GeneralAlertDialog.showRetryButton = show;
	}

	/**
	 * Sends a single-entry map, keyed "error" with the error's toString(), under a fixed event
	 * name. The third argument is passed as null.
	 */
	private static void trackErrorWithAWS(RetrofitError retrofitError) {
		HashMap<String, String> data = new HashMap<>();
		data.put("error", retrofitError.toString());
		LanravoApplicationDelegate.getCognitoTrackManager()
			.trackEvent("SDK_DISPLAYED_ERROR", data, null);
	}

	/**
	 * Picks a dialog from the error, and each branch sends the tracking event once through the
	 * overload it calls. If the response body parses into an Error, its message is shown. NETWORK
	 * and UNEXPECTED kinds get the connection-error type. Any other kind gets the kind as its
	 * title, e.g. "HTTP ERROR:", with getMessage() as the text.
	 */
	public static GeneralAlertDialog newInstance(RetrofitError retrofitError) {
		Error error = errorFromRetrofitError(retrofitError);
		if (error != null) {
			return newInstance(retrofitError, error.message);
		} else if (retrofitError.getKind() == RetrofitError.Kind.NETWORK ||
				retrofitError.getKind() == RetrofitError.Kind.UNEXPECTED) {
			return newInstance(retrofitError, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
		} else {
			return newInstance(retrofitError, retrofitError.getKind() + " ERROR:", retrofitError.getMessage(), null);
		}
	}

	/**
	 * Expects the response body to be a JSON array of Error and returns only the first entry. An
	 * empty or null array gives null. A missing response, an unreadable body or a parse failure
	 * throws inside the try, is logged and also gives null.
	 */
	public static Error errorFromRetrofitError(RetrofitError retrofitError) {
		try {
			Error[] errors = Lanravo.GSON.fromJson(new InputStreamReader(retrofitError.getResponse().getBody()
				.in()), Error[].class);
			if (errors != null && errors.length > 0) {
				return errors[0];
			}
		} catch (Exception ex) {
			ContraUtils.log("GeneralAlertDialog", "e", "Error reading retrofitError");
		}
		return null;
	}

	/**
	 * With a non-null type, this writes allowCancel and showOkButton from the type. Those values
	 * reach this dialog only through the next show() call.
	 */
	public static GeneralAlertDialog newInstance(RetrofitError retrofitError, GeneralAlertDialogType dialogType) {
		trackErrorWithAWS(retrofitError);
		// 0 is passed through as the message id when dialogType is null, and onCreateDialog then
		// leaves the message empty.
		int errorResId = 0;
		if (dialogType != null) {
			errorResId = dialogType.getErrorMessage();
			// Writes static state, which show() hands to this dialog.
			allowCancel = dialogType.isShowCancel();
			showOkButton = dialogType.isShowOk();

		}
		// This delegate also turns the exclamation icon on.
		return newInstance(errorResId);
	}

	public static GeneralAlertDialog newInstance(RetrofitError retrofitError, GeneralAlertDialogType dialogType,
												 NoticeDialogListener listener) {
		// show() later takes this listener into the dialog and clears the static.
		GeneralAlertDialog.mListener = listener;
		return newInstance(retrofitError, dialogType);
	}

	public static GeneralAlertDialog newInstance(RetrofitError retrofitError, int titleResId, int messageResId,
												 int buttonResId) {
		trackErrorWithAWS(retrofitError);
		return newInstance(titleResId, messageResId, buttonResId);
	}

	/**
	 * Title and button ids of 0 or less are left out, so the title is hidden and the button keeps
	 * its layout text. The message id is always stored, and 0 there leaves the message empty.
	 */
	public static GeneralAlertDialog newInstance(int titleResId, int messageResId, int buttonResId) {
		GeneralAlertDialog fragment = new GeneralAlertDialog();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		if (titleResId > 0) {
			args.putInt(ARG_TITLE_ID, titleResId);
		}
		args.putInt(ARG_MESSAGE_ID, messageResId);
		if (buttonResId > 0) {
			args.putInt(ARG_BUTTON_ID, buttonResId);
		}

		return fragment;
	}

	public static GeneralAlertDialog newInstance(RetrofitError retrofitError, String title, String message,
												 String buttonText) {
		trackErrorWithAWS(retrofitError);
		return newInstance(title, message, buttonText);
	}

	/**
	 * A null title hides the title and a null buttonText keeps the default button text. The
	 * message key is stored even when the message is null, so onCreateDialog still takes the
	 * string branch.
	 */
	public static GeneralAlertDialog newInstance(String title, String message, String buttonText) {
		GeneralAlertDialog fragment = new GeneralAlertDialog();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		if (title != null) {
			args.putString(ARG_TITLE, title);
		}
		args.putString(ARG_MESSAGE, message);
		if (buttonText != null) {
			args.putString(ARG_BUTTON, buttonText);
		}

		return fragment;
	}

	public static GeneralAlertDialog newInstance(RetrofitError retrofitError, int messageResId) {
		trackErrorWithAWS(retrofitError);
		return newInstance(messageResId);
	}

	/**
	 * This factory also turns the exclamation icon on through the static flag.
	 */
	public static GeneralAlertDialog newInstance(int messageResId) {
		GeneralAlertDialog fragment = new GeneralAlertDialog();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		args.putInt(ARG_MESSAGE_ID, messageResId);

		mShowExclamator = true;

		return fragment;
	}

	public static GeneralAlertDialog newInstance(RetrofitError retrofitError, int messageResId, boolean showCancelButton,
												 boolean showOkButton) {
		trackErrorWithAWS(retrofitError);
		return newInstance(messageResId, showCancelButton, showOkButton);
	}

	public static GeneralAlertDialog newInstance(int messageResId, boolean showCancelButton, boolean showOkButton) {
		return newInstance(messageResId, showCancelButton, showOkButton, true);
	}

	public static GeneralAlertDialog newInstance(RetrofitError retrofitError, int messageResId, boolean showCancelButton,
												 boolean showOkButton, boolean showExclamator) {
		trackErrorWithAWS(retrofitError);
		return newInstance(messageResId, showCancelButton, showOkButton, showExclamator);
	}

	/**
	 * allowCancel, showOkButton and mShowExclamator are static. The first two are handed over by
	 * the next show(), while the icon flag stays until another factory changes it.
	 */
	public static GeneralAlertDialog newInstance(int messageResId, boolean showCancelButton, boolean showOkButton,
												 boolean showExclamator) {
		GeneralAlertDialog fragment = new GeneralAlertDialog();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		allowCancel = showCancelButton;
		GeneralAlertDialog.showOkButton = showOkButton;
		args.putInt(ARG_MESSAGE_ID, messageResId);

		mShowExclamator = showExclamator;

		return fragment;
	}

	public static GeneralAlertDialog newInstance(RetrofitError retrofitError, String messageText, boolean showCancelButton,
												 boolean showOkButton) {
		trackErrorWithAWS(retrofitError);
		return newInstance(messageText, showCancelButton, showOkButton);
	}

	/**
	 * Works like the resource-id variant but stores literal text, and always turns the icon on.
	 */
	public static GeneralAlertDialog newInstance(String messageText, boolean showCancelButton, boolean showOkButton) {
		GeneralAlertDialog fragment = new GeneralAlertDialog();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		allowCancel = showCancelButton;
		GeneralAlertDialog.showOkButton = showOkButton;
		args.putString(ARG_MESSAGE, messageText);

		mShowExclamator = true;

		return fragment;
	}

	public static GeneralAlertDialog newInstance(RetrofitError retrofitError, int messageResId, boolean showCancelButton,
												 boolean showRetryButton, NoticeDialogListener listener) {
		trackErrorWithAWS(retrofitError);
		return newInstance(messageResId, showCancelButton, showRetryButton, listener);
	}

	/**
	 * This does not touch mShowExclamator. The dialog shows the icon only if an earlier factory
	 * left the flag true.
	 */
	public static GeneralAlertDialog newInstance(int messageResId, boolean showCancelButton, boolean showRetryButton,
												 NoticeDialogListener listener) {
		GeneralAlertDialog fragment = new GeneralAlertDialog();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		allowCancel = showCancelButton;
		// These are static: show() hands them to this dialog, so it must be shown next.
		setShowRetryButton(showRetryButton);
		setListener(listener);
		args.putInt(ARG_MESSAGE_ID, messageResId);

		return fragment;
	}

	public static GeneralAlertDialog newInstance(RetrofitError retrofitError, String messageText) {
        // The fixed log line comes before the tracking event, and then the message-only factory
        // runs.
        ContraUtils.log("***", "e", "error dialog on android triggered");
        trackErrorWithAWS(retrofitError);
		return newInstance(messageText);
	}

	public static GeneralAlertDialog newInstance(String message) {
		GeneralAlertDialog fragment = new GeneralAlertDialog();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		args.putString(ARG_MESSAGE, message);

		mShowExclamator = true;

		return fragment;
	}

	/**
	 * Arguments must be non-null, which every factory here ensures. Call this after the factory
	 * and before any other factory runs, because the static flags and listener are read here and
	 * then reset. With a destroyed or null manager, only a log line is written, and the statics
	 * are still reset.
	 */
	public void show(FragmentManager manager) {
		Bundle args = getArguments();
		args.putBoolean(ARG_ALLOW_CANCEL, allowCancel);
		args.putBoolean(ARG_SHOW_OK, showOkButton);
		args.putBoolean(ARG_SHOW_RETRY, showRetryButton);
		// The listener is moved into the instance field and not into the arguments. Only the three
		// button flags go into the bundle.
		mNoticeListener = mListener;
		mListener = null;
		allowCancel = true;
		showOkButton = false;
		showRetryButton = false;
		if (manager != null && !manager.isDestroyed()) {
			Fragment frag = manager.findFragmentByTag(TAG);
			// Dismissing the fragment already under TAG keeps a single dialog of this kind, as
			// added here, on screen.
			if (frag != null && frag instanceof DialogFragment) {
				((DialogFragment) frag).dismiss();
			}

			try {
				// commitAllowingStateLoss lets the add go through even after the host has saved
				// its state. Any IllegalStateException that is still thrown is caught and logged.
				manager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
			} catch (IllegalStateException e) {
				ContraUtils.log(getClass().getSimpleName(), "w", e, "FragmentManager == null, cannot show " +
						"GeneralAlertDialog!");
			}
		} else {
			ContraUtils.log(getClass().getSimpleName(), "w", "FragmentManager == null, cannot show GeneralAlertDialog!");
		}
	}

	/**
	 * Set whether dialog should be canceled or not
	 *
	 * @param show
	 */
	public static void setShowCancelButton(boolean show) {
		// This writes the same static that show() hands to the dialog. It must be called before
		// show(), and show() then sets it back to true.
		allowCancel = show;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setOkButtonText(String text) {
		mOkButtonText = text;
	}

	/**
	 * Builds the dialog from the arguments bundle each time the dialog is created. The listener,
	 * mOkButtonText and showCancelButton come from the instance, and mShowExclamator comes from
	 * the static.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		LayoutInflater inflater = getActivity().getLayoutInflater();

		Bundle args = getArguments();

		// Set layout and views
		View view = inflater.inflate(R.layout.dialog_general_error_message, null);
		TextView titleTextView = ViewUtils.byId(view, R.id.skz_error_title);
		TextView messageTextView = ViewUtils.byId(view, R.id.skz_error_text);
		Button cancelButton = ViewUtils.byId(view, R.id.skz_error_button_cancel);
		Button retryButton = ViewUtils.byId(view, R.id.skz_error_button_retry);
		Button okButton = ViewUtils.byId(view, R.id.skz_error_button_ok);

		// Both the allowCancel given at show() and the instance's showCancelButton can hide cancel;
		// either being false is enough.
		if (!args.getBoolean(ARG_ALLOW_CANCEL, true)) {
			cancelButton.setVisibility(View.GONE);
		}

		// Showing ok hides retry here, but the retry check below can make it visible again. When
		// both flags are true, both buttons appear.
		if (args.getBoolean(ARG_SHOW_OK)) {
			if(mOkButtonText != null) {
				okButton.setText(mOkButtonText);
			}
			retryButton.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
		}
		if (args.getBoolean(ARG_SHOW_RETRY)) {
			retryButton.setVisibility(View.VISIBLE);
		}

		ImageView exclamatoryMarkImageView = ViewUtils.byId(view, R.id.skz_error_exclamatory_image);
		if (mShowExclamator) {
			Picasso.get().load(R.drawable.exclamatory_mark).fit().into(exclamatoryMarkImageView);
		} else {
			exclamatoryMarkImageView.setVisibility(View.GONE);
		}

		// replace default message with custom one (or hide if no custom
		// message available)
		if (args.containsKey(ARG_TITLE)) {
			titleTextView.setText(args.getString(ARG_TITLE));
			// A title equal to that string resource gives the title view a different id. Other
			// titles keep the layout id.
			if(args.getString(ARG_TITLE).equals(getString(R.string.skz_shoutout_not_enough_z))) {
				titleTextView.setId(R.id.Not_Enough_Z);
			}
		} else if (args.containsKey(ARG_TITLE_ID)) {
			titleTextView.setText(args.getInt(ARG_TITLE_ID));
		} else {
			titleTextView.setVisibility(View.GONE);
		}

		// replace message with custom one
		if (args.containsKey(ARG_MESSAGE)) {
			messageTextView.setText(args.getString(ARG_MESSAGE));
			if(getString(R.string.skz_passwords_do_not_match).equals(args.getString(ARG_MESSAGE))) {
				// When the message matches that string resource, the root view, not the message
				// view, gets a new id.
				view.setId(R.id.password_error_modal);
			}
		} else if (args.getInt(ARG_MESSAGE_ID) != 0) {
			messageTextView.setText(args.getInt(ARG_MESSAGE_ID));
		}

		// replace default button text with custom one
		if (args.containsKey(ARG_BUTTON)) {
			// Custom button text only relabels retry and leaves its visibility alone. A button id,
			// by contrast, also makes retry visible and clears any text transformation such as
			// all-caps.
			retryButton.setText(args.getString(ARG_BUTTON));
		} else if (args.containsKey(ARG_BUTTON_ID)) {
			retryButton.setTransformationMethod(null);
			retryButton.setText(args.getInt(ARG_BUTTON_ID));
			retryButton.setVisibility(View.VISIBLE);
		}

		if (!showCancelButton) {
			cancelButton.setVisibility(View.GONE);
		}

		// Retry calls the positive callback before dismissing, so the listener runs while the
		// dialog is still attached.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNoticeListener != null) {
					mNoticeListener.onDialogPositiveClick(GeneralAlertDialog.this);
				}
				if (getDialog() != null) {
					getDialog().dismiss();
				}
			}
		});

		// Cancel calls the negative callback, dismisses and clears the static retry flag.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNoticeListener != null) {
					mNoticeListener.onDialogNegativeClick(GeneralAlertDialog.this);
				}
				if (getDialog() != null) {
					getDialog().dismiss();
				}
				setShowRetryButton(false);
			}
		});

		// Ok behaves like retry, but it also clears the static retry flag after dismissing.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNoticeListener != null) {
					mNoticeListener.onDialogPositiveClick(GeneralAlertDialog.this);
				}
				if (getDialog() != null) {
					getDialog().dismiss();
				}
				setShowRetryButton(false);
			}
		});

		builder.setView(view);

		Dialog dialog = builder.create();
		// Only the buttons close the dialog by touch. Touches outside it are ignored, although the
		// back key is not disabled here.
		dialog.setCanceledOnTouchOutside(false);
		// Resets the static flag too, so a retry button never applies to a later dialog.
		setShowRetryButton(false);

		return dialog;
	}
}
