package com.solrafen.snappii.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;

/**
 * A login or sign-up form shown by the settings screen: the form with its submit button, which
 * runs the form's login or sign-up action.
 */
public class CustomLoginSignupFormFragment extends FormFragment {

    public static Fragment create(String controlId) {
        CustomLoginSignupFormFragment fragment = new CustomLoginSignupFormFragment();
        Bundle args = new Bundle();
        args.putString("controlId", controlId);
        fragment.setArguments(args);
        return fragment;
    }
}
