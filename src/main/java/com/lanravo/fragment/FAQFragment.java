/*
 * Shows help FAQs as a spinner of subjects plus a web view with the entries of the chosen subject.
 * Loading runs as a chain. setupSpinner asks the API for support info, and that info's help
 * categories URL is fetched as a JSON array of title and id pairs that fill the spinner. Each
 * selection then fetches that URL plus "/" plus the id, and renders every entry's title and body
 * as HTML. Each load shows a progress modal that its result callback hides. A contact button,
 * wired only if a listener was set, and a home-page button that asks before opening a browser
 * complete the screen.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.RetrieveData;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.LanravoError;

public class FAQFragment extends BaseHomeFragment {
    /**
     * Read once in onCreateView, so it must be set before the view is created; when it is null,
     * the contact section is hidden.
     */
    private HelpFragment.ContactLanraVoListener mContactLanraVoListener;
    private LanravoApi mLanravoAPI;
    /**
     * Set from the support info before the spinner gets any items, so it is present whenever a
     * selection fires.
     */
    private String mHelpURL;
    private WebView mSubjectBody;
    private Spinner mSpinner;
    /**
     * Parallel to mSubjectIDArray: index i of each comes from the same JSON entry, and the spinner
     * position indexes both.
     */
    private String[] mSubjectTitleArray;
    private String[] mSubjectIDArray;
    /**
     * Matched by ArrayAdapter.getPosition against the loaded titles once they arrive; it has no
     * effect if no title equals it.
     */
    private String initialPageTitle;

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    public void setContactLanraVoListener(HelpFragment.ContactLanraVoListener listener) {
        mContactLanraVoListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mLanravoAPI = LanravoApplicationDelegate.getApiClient().api();

        final View view = inflater.inflate(R.layout.skz_new_faq_dialog, container, false);
        mSpinner = byId(view, R.id.skz_faq_spinner);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mSubjectBody = byId(view, R.id.skz_faq_context_body);

        Button contactButton = byId(view, R.id.skz_contact_custom_service);
        if (mContactLanraVoListener != null) {
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called 1000 ms after the tap rather than at once.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mContactLanraVoListener.onContactLanraVo();
                        }
                    }, 1000);
                }
            });
        } else {
            contactButton.setClickable(false);
            LinearLayout contactLayout = byId(view, R.id.contact_lanravo_layout);
            contactLayout.setVisibility(View.GONE);
        }

        byId(view, R.id.skz_home_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        setupSpinner();

        return view;
    }

    public void setInitialPageTitle(String initialPageTitle) {
        this.initialPageTitle = initialPageTitle;
    }

    /**
     * Display dialog to Home page
     */
    private void showDialog() {
        // The dialog is created before its listener and button flags are set, and they reach it
        // through the static setters called before show.
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance
                (R.string.skz_title_leave_app, R.string.skz_view_page_in_browser, R.string.skz_ok);
        // The listener and buttons are set through static setters; show() hands them to this
        // dialog, the next one shown.
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {

            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                // The positive button opens the home page URL from resources with ACTION_VIEW,
                // then dismisses the dialog.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.skz_home_page_url)));
                startActivity(intent);
                dialog.dismiss();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        });
        GeneralAlertDialog.setShowOkButton(true);
        GeneralAlertDialog.setShowCancelButton(true);
        dialog.show(getFragmentManager());
    }

    /**
     * Loads the FAQ subjects for the spinner.
     */
    private void setupSpinner() {
        // The modal is hidden either in the failure callback or after the subject JSON has been
        // handled.
        showProgressModal();
        mLanravoAPI.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
    }

    /**
     * Adding Adapter to Spinner.
     */
    private void setSpinnerAdapter() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.ticket_subject_spinner_item, mSubjectTitleArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);

        // If initial page title is set and exist
        if(initialPageTitle != null){
            // getPosition returns -1 when the title isn't among the loaded subjects, and then the
            // spinner keeps its default position.
            int pos = dataAdapter.getPosition(initialPageTitle);
            if(pos != -1) {
                mSpinner.setSelection(pos);
            }
        }
    }

    /**
     * Listener for FAQ subject selection
     */
    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
            // indexOf gives -1 when no subject is titled "Fairness", and no position equals -1, so
            // nothing is tracked in that case.
            if(position == Arrays.asList(mSubjectTitleArray).indexOf("Fairness")) {
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("HELP_CENTER_FAQS_FAIRNESS");
            }
            // The spinner also reports its starting position once the adapter is set, so the first
            // subject loads without a tap.
            setupSubjectDetail(mSubjectIDArray[position]);
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
        return new LanravoCallback<SupportInfo>(getActivity(), false) {
            @Override
            public void success(SupportInfo supportInfo) {
                mHelpURL = supportInfo.getHelpCategoriesUrl();

                // RetrieveData fetches the given URL and hands the response text to the listener.
                RetrieveData retrieveData = new RetrieveData();
                retrieveData.setListener(new RetrieveData.JsonGetterListener() {
                    @Override
                    public void onJsonStringRetrieved(String subjectString) {
                        try {
                            JSONArray subjectArray = new JSONArray(subjectString);
                            // Both arrays are replaced as a whole. If any entry lacks "title" or
                            // "id", getString throws, and the spinner is left with no adapter
                            // while the error is logged.
                            mSubjectTitleArray = new String[subjectArray.length()];
                            mSubjectIDArray = new String[subjectArray.length()];
                            for (int i = 0; i < subjectArray.length(); i++) {
                                JSONObject subject = subjectArray.getJSONObject(i);
                                mSubjectTitleArray[i] = subject.getString("title");
                                mSubjectIDArray[i] = subject.getString("id");
                            }
                            setSpinnerAdapter();

                        } catch (JSONException e) {
                            ContraUtils.log(getClass().getSimpleName(), "e", "Getting subject lists error");
                        }

                        // Sits outside the try, so the modal closes even when parsing fails.
                        hideProgressModal();
                    }
                });
                retrieveData.execute(supportInfo.getHelpCategoriesUrl());
            }

            @Override
            public void failure(LanravoError error) {
                // A failed support-info call only closes the modal, which leaves the spinner
                // empty.
                hideProgressModal();
            }
        };
    }

    private void setupSubjectDetail(String id) {
        showProgressModal();

        RetrieveData retrieveData = new RetrieveData();
        retrieveData.setListener(new RetrieveData.JsonGetterListener() {
            @Override
            public void onJsonStringRetrieved(String subjectContext) {
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    JSONArray subjectArray = new JSONArray(subjectContext);
                    for(int i = 0; i < subjectArray.length(); i++) {
                        JSONObject subject = (JSONObject)subjectArray.get(i);
                        // Fragment.getString needs an attached fragment; when detached, entries
                        // are skipped and an empty page is loaded.
                        if (isAdded()) {
                            // The format resource receives the entry's title first and its body
                            // second, once per entry in array order.
                            stringBuilder.append(String.format(
                                    getString(R.string.skz_faq_subject_format),
                                    subject.getString("title"),
                                    subject.getString("body")));
                        }
                    }
                    mSubjectBody.getSettings().setDefaultTextEncodingName("utf-8");
                    // The joined HTML is loaded as a string with UTF-8 encoding, so non-ASCII text
                    // renders as sent.
                    mSubjectBody.loadDataWithBaseURL(null, stringBuilder.toString(),
                            "text/html", "utf-8", null);
                } catch (JSONException e) {
                    ContraUtils.log(getClass().getSimpleName(), "e", "Getting subject detail error");
                }
                // Runs after the try, so a parse failure still closes the modal.
                hideProgressModal();
            }
        });
        // For example, a help URL ending in "/categories" and id "12" fetch ".../categories/12".
        retrieveData.execute(mHelpURL + "/" + id);
    }
}
