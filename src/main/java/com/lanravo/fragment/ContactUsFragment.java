/*
 * Collects a support message and sends it with the fields the caller supplied. The factory stores
 * the field map as a serializable argument, and onCreateView reads it back or starts an empty map.
 * The two display-only keys prefill and hint the message box, and the send button is wired to
 * send. send copies the map, removes the display keys, adds the trimmed message and posts it, with
 * a progress modal showing until the callback answers.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Support-ticket form. The values the caller gives (initialFunction, reportedPlayerId, matchId,
 * reportedMessageId, ...) are sent with the ticket; initialText prefills the message and
 * messagePlaceholderText is its hint.
 */
public class ContactUsFragment extends BaseHomeFragment {
    private static final String ARG_TICKET = "ticket";

    /**
     * Never null once onCreateView has run; the display-only keys stay in it and are removed only
     * from the copy that is sent.
     */
    private HashMap<String, String> mTicket;
    private EditText mMessage;

    public static Fragment newSupportTicketInstance(HashMap<String, String> ticket) {
        ContactUsFragment fragment = new ContactUsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TICKET, ticket);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.scr_contact_title);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        // A null ticket (HelpFragment passes one) and a fragment built without arguments both end
        // up with the empty map below.
        mTicket = getArguments() == null ? null : (HashMap<String, String>) getArguments().getSerializable(ARG_TICKET);
        if (mTicket == null) {
            mTicket = new HashMap<>();
        }
        mMessage = byId(view, R.id.contact_message);
        if (mTicket.containsKey("initialText")) {
            mMessage.setText(mTicket.get("initialText"));
        }
        if (mTicket.containsKey("messagePlaceholderText")) {
            mMessage.setHint(mTicket.get("messagePlaceholderText"));
        }
        byIdWithClick(view, R.id.contact_send, v -> send());
        return view;
    }

    private void send() {
        String message = mMessage.getText().toString().trim();
        // A blank or whitespace-only message sends nothing and gives no feedback.
        if (message.isEmpty()) {
            return;
        }
        // Working on a copy leaves mTicket unchanged, so pressing send again after a failure
        // builds the same ticket from the same fields.
        HashMap<String, String> ticket = new HashMap<>(mTicket);
        ticket.remove("initialText");
        ticket.remove("messagePlaceholderText");
        ticket.put("message", message);
        showProgressModal();
        LanravoApplicationDelegate.getApiClient().api().createSupportTicket(ticket, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                // The modal is hidden before the isAdded check, so it is dismissed whether or not
                // the fragment is still attached.
                hideProgressModal();
                if (isAdded()) {
                    Toast.makeText(getActivity(), R.string.scr_contact_sent, Toast.LENGTH_SHORT).show();
                    // On success the form closes itself through the activity's back handling.
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressModal();
                if (isAdded()) {
                    // On failure the form stays open with the typed message, so the user can press
                    // send again.
                    Toast.makeText(getActivity(), R.string.scr_request_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
