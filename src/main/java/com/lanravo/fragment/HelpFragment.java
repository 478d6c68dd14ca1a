/*
 * Hosts the FAQ screen as a child fragment and turns its contact request into navigation to an
 * empty support-ticket form. onViewCreated builds a fresh FAQFragment, gives it a listener bound
 * to openContactUs, and puts it in help_container. openContactUs asks the hosting activity to
 * navigate, but only when that activity is a LanravoInternalActivity.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanravo.R;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.fragment.base.BaseHomeFragment;

/**
 * Help centre: the FAQ screen, whose "contact us" section opens the support-ticket form.
 */
public class HelpFragment extends BaseHomeFragment {

    /**
     * Callback that the FAQ child invokes when the user asks to contact support.
     */
    public interface ContactLanraVoListener {
        void onContactLanraVo();
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored FAQ child would have lost its listener, so it is always replaced.
        FAQFragment faq = new FAQFragment();
        faq.setContactLanraVoListener(this::openContactUs);
        getChildFragmentManager().beginTransaction().replace(R.id.help_container, faq).commit();
    }

    private void openContactUs() {
        // In any other host the request is ignored without feedback; the null ticket opens the
        // form with no prefilled fields.
        if (getActivity() instanceof LanravoInternalActivity) {
            ((LanravoInternalActivity) getActivity()).navigateTo(ContactUsFragment.newSupportTicketInstance(null));
        }
    }
}
