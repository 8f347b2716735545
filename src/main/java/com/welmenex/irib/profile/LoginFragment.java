/*
 * Checks the e-mail, then builds a profile request whose mode depends on the button pressed. Mode
 * 0 asks for a code, and mode 1 sends the e-mail, the code and the device identifier to log in. A
 * code passed in the arguments as initialOtp is filled in ahead of time. The hosting activity
 * receives the outcome, so it must implement ProfileRequestListener.
 */
package com.welmenex.irib.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;
import com.welmenex.irib.network.ProfileRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Login by e-mail and a one-time code: "send code" asks the server for a code, "log in" sends it.
 */
public class LoginFragment extends ProfileFragment implements View.OnClickListener {

    private EditText userView;
    private EditText codeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        userView = view.findViewById(R.id.login_user);
        codeView = view.findViewById(R.id.login_code);
        Bundle args = getArguments();
        if (args != null)
            codeView.setText(args.getString("initialOtp"));
        view.findViewById(R.id.login_send_code).setOnClickListener(this);
        view.findViewById(R.id.login_submit).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        String email = userView.getText().toString().trim();
        // Both buttons need a valid e-mail; otherwise the field shows an error and nothing is
        // sent.
        if (!MobileTvUtils.isValidEmail(email)) {
            userView.setError(getString(R.string.login_invalid_email));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        // Mode 0 unless the login button was pressed.
        int code = 0;
        if (view.getId() == R.id.login_submit) {
            code = 1;
            params.put("code", codeView.getText().toString().trim());
            params.put("identifier", MobileTvUtils.getUserIdentifier(getContext()));
        }
        // The cast throws ClassCastException when the activity does not implement the listener.
        new ProfileRequest(getActivity(), params, code, (ProfileRequest.ProfileRequestListener) getActivity())
                .send("ProfileUtils");
    }
}
