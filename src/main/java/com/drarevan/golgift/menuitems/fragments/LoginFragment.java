/*
 * One screen switches among three forms (sign-in, password recovery and registration). The current
 * form is held in pageMode, and updateView shows it by toggling three layout groups and
 * relabelling two text links and the action button. The links change the mode. The action button
 * runs login, forget or register: each hides the keyboard, rejects empty fields with a toast, asks
 * the host to show a loading label and calls the shared Authentication object. Authentication
 * reports back through the three AuthenticationStatusChanged methods, which end loading, show a
 * toast for each status, and after sign-in hand whereToGoAfter to the host.
 */
package com.drarevan.golgift.menuitems.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevan.golgift.R;
import com.drarevan.golgift.menuitems.handlers.Authentication;

public class LoginFragment extends Fragment implements Authentication.AuthenticationStatusChanged {

    /**
     * The three form groups. updateView keeps exactly one of them visible.
     */
    private LinearLayout loginMode;
    private LinearLayout forgetMode;
    private LinearLayout registerMode;
    private EditText loginUsernameEditText;
    private EditText loginPasswordEditText;
    private EditText forgetUsernameEditText;
    private EditText registerUsernameEditText;
    private EditText registerNameEditText;
    private EditText registerPhoneEditText;
    private EditText registerPasswordEditText;
    private Button actionButton;

    private TextView belowEdittext;
    private TextView belowButton;

    /**
     * The current form: LOGIN, FORGET_PASSWORD or REGISTER. It starts at LOGIN and lives in the
     * fragment rather than the view, so a new view for the same instance reopens on the last form.
     */
    private int pageMode = 1;
    private final int LOGIN = 1;
    private final int FORGET_PASSWORD = 2;
    private final int REGISTER = 3;

    /**
     * Kept in the arguments by newInstance and read back in onCreate, so a fragment recreated by
     * the system keeps it.
     */
    private int whereToGoAfter; // which activity to intent
    /**
     * The object reached through Authentication.instance. It is read once, in the constructor.
     */
    private Authentication authentication;

    private OnLoginFragmentInteractionListener listener;

    public static LoginFragment newInstance(int whereToGoAfter) {
        LoginFragment loginFragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putInt("whereToGoAfter", whereToGoAfter);
        loginFragment.setArguments(args);
        return loginFragment;
    }

    /**
     * Takes the shared Authentication object here, so every LoginFragment works with the same one.
     */
    public LoginFragment() {
        // Required empty public constructor
        authentication = Authentication.instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the fragment to come from newInstance, which is where this argument is stored.
        whereToGoAfter = getArguments().getInt("whereToGoAfter");
    }

    /**
     * Registers this fragment with the shared Authentication before building the view, so the
     * reports come to this fragment. It then looks up every form view and shows the current mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        authentication.setListener(this);

        View parent = inflater.inflate(R.layout.fragment_login, container, false);

        loginMode = (LinearLayout) parent.findViewById(R.id.fragment_login_edittexts_login);
        forgetMode = (LinearLayout) parent.findViewById(R.id.fragment_login_edittexts_forget_password);
        registerMode = (LinearLayout) parent.findViewById(R.id.fragment_login_edittexts_register);
        actionButton = (Button) parent.findViewById(R.id.fragment_login_button);
        belowEdittext = (TextView) parent.findViewById(R.id.fragment_login_text_below_edittexts);
        belowButton = (TextView) parent.findViewById(R.id.fragment_login_text_below_button);

        loginUsernameEditText = (EditText) parent.findViewById(R.id.fragment_login_login_username);
        loginPasswordEditText = (EditText) parent.findViewById(R.id.fragment_login_login_password);
        forgetUsernameEditText = (EditText) parent.findViewById(R.id.fragment_login_forget_username);
        registerUsernameEditText = (EditText) parent.findViewById(R.id.fragment_login_register_username);
        registerNameEditText = (EditText) parent.findViewById(R.id.fragment_login_register_name);
        registerPhoneEditText = (EditText) parent.findViewById(R.id.fragment_login_register_phone);
        registerPasswordEditText = (EditText) parent.findViewById(R.id.fragment_login_register_password);

        // Must run after all the lookups above, because updateView touches the groups, both text
        // links and the button.
        updateView(pageMode);

        belowEdittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Upper link: LOGIN and REGISTER go to FORGET_PASSWORD, and FORGET_PASSWORD
                // returns to LOGIN. For example, from REGISTER one tap shows recovery and a second
                // tap shows sign-in.
                switch (pageMode) {
                    case LOGIN:
                        pageMode = FORGET_PASSWORD;
                        break;

                    case FORGET_PASSWORD:
                        pageMode = LOGIN;
                        break;

                    case REGISTER:
                        pageMode = FORGET_PASSWORD;
                        break;
                }

                updateView(pageMode);
            }
        });

        belowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lower link: LOGIN and FORGET_PASSWORD go to REGISTER, and REGISTER goes back to
                // LOGIN, so from sign-up it always leads to sign-in.
                switch (pageMode) {
                    case LOGIN:
                        pageMode = REGISTER;
                        break;

                    case FORGET_PASSWORD:
                        pageMode = REGISTER;
                        break;

                    case REGISTER:
                        pageMode = LOGIN;
                        break;
                }

                updateView(pageMode);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The action follows the visible form, so only that form's fields are read.
                switch (pageMode) {
                    case LOGIN:
                        login();
                        break;

                    case FORGET_PASSWORD:
                        forget();
                        break;

                    case REGISTER:
                        register();
                        break;
                }

            }
        });

        return parent;
    }

    /**
     * Each case sets all three group visibilities and all three labels, so two forms are never
     * mixed on screen. In REGISTER the upper link keeps the forgot-password text, which matches
     * its jump to FORGET_PASSWORD.
     */
    private void updateView(int mode) {
        switch (mode) {
            case LOGIN:
                loginMode.setVisibility(View.VISIBLE);
                forgetMode.setVisibility(View.GONE);
                registerMode.setVisibility(View.GONE);
                belowEdittext.setText(getString(R.string.fragment_login_textview_foregt_password));
                belowButton.setText(getString(R.string.fragment_login_textview_signup));
                actionButton.setText(getString(R.string.fragment_login_button_login));
                break;

            case FORGET_PASSWORD:
                loginMode.setVisibility(View.GONE);
                forgetMode.setVisibility(View.VISIBLE);
                registerMode.setVisibility(View.GONE);
                belowEdittext.setText(getString(R.string.fragment_login_textview_remember_password));
                belowButton.setText(getString(R.string.fragment_login_textview_signup));
                actionButton.setText(getString(R.string.fragment_login_button_recover));
                break;

            case REGISTER:
                loginMode.setVisibility(View.GONE);
                forgetMode.setVisibility(View.GONE);
                registerMode.setVisibility(View.VISIBLE);
                belowEdittext.setText(getString(R.string.fragment_login_textview_foregt_password));
                belowButton.setText(getString(R.string.fragment_login_textview_signin));
                actionButton.setText(getString(R.string.fragment_login_button_signup));
                break;
        }
    }

    private void login() {
        // The keyboard is hidden through the focused view's window token. With nothing focused
        // there is no token, and the step is skipped.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getCurrentFocus();
        // HIDE_NOT_ALWAYS: the keyboard stays if the user opened it explicitly.
        if (focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Both fields must be non-empty. Otherwise a toast explains, and no request or loading
        // indicator starts.
        if (loginUsernameEditText.getText().toString().matches("") || loginPasswordEditText.getText().toString().matches("")) {
            Toast.makeText(getActivity(), getString(R.string.empty_data_problem), Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading label goes up before the request. Each of the three report methods takes it
        // down again.
        listener.startLoading("Signing in ...");
        authentication.login(loginUsernameEditText.getText().toString(), loginPasswordEditText.getText().toString());
    }

    private void forget() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getCurrentFocus();
        if (focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Only the username is needed to ask for a recovery mail.
        if (forgetUsernameEditText.getText().toString().matches("")) {
            Toast.makeText(getActivity(), getString(R.string.empty_data_problem), Toast.LENGTH_SHORT).show();
            return;
        }

        // The result comes back through the same three report methods as sign-in.
        listener.startLoading("Verifying and sending email ... ");
        authentication.forgetPassword(forgetUsernameEditText.getText().toString());
    }

    private void register() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getCurrentFocus();
        if (focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // All four registration fields must be filled. A single empty field stops the request with
        // the same toast the other forms use.
        if (registerUsernameEditText.getText().toString().matches("") || registerNameEditText.getText().toString().matches("")
                || registerPhoneEditText.getText().toString().matches("") || registerPasswordEditText.getText().toString().matches("")) {
            Toast.makeText(getActivity(), getString(R.string.empty_data_problem), Toast.LENGTH_SHORT).show();
            return;
        }

        listener.startLoading("Registering ... ");
        // The arguments go in the order username, name, phone, password.
        authentication.register(registerUsernameEditText.getText().toString(), registerNameEditText.getText().toString(),
                registerPhoneEditText.getText().toString(), registerPasswordEditText.getText().toString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface. Any other host makes attaching fail at
        // once.
        if (context instanceof LoginFragment.OnLoginFragmentInteractionListener) {
            listener = (LoginFragment.OnLoginFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The null checks at the top of the three report methods look for this cleared value.
        listener = null;
    }

    @Override
    public void onSuccessfulProcess(Authentication.Status status) {
        // Authentication keeps reporting here after this fragment is gone: a detached one (no
        // host listener) ignores the report.
        if (listener == null) return;
        // Ends the loading indicator that login, forget or register started, before any toast or
        // navigation. A status with no case below only ends loading.
        listener.finishLoading();

        switch (status) {
            case LOGGED_IN:
                // The toast comes first: the host's navigation can detach this fragment.
                Toast.makeText(getActivity(), R.string.welcome_text, Toast.LENGTH_SHORT).show();
                listener.onLoginFragmentAfterLogin(whereToGoAfter);
                break;

            case EMAILED:
                // Recovery and registration stay on the same form, and only a toast reports them.
                Toast.makeText(getActivity(), R.string.password_recovery_mail_text, Toast.LENGTH_SHORT).show();
                break;

            case REGISTERED:
                Toast.makeText(getActivity(), R.string.user_registered, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onFailedProcess(Authentication.Status status) {
        // Same detached-fragment check as onSuccessfulProcess. Each listed failure maps to its own
        // toast, and any other status only ends loading.
        if (listener == null) return;
        listener.finishLoading();

        switch (status) {
            case USER_PASS_MISMATCH:
                Toast.makeText(getActivity(), R.string.login_data_problem, Toast.LENGTH_SHORT).show();
                break;

            case EMAIL_NOT_FOUND:
                Toast.makeText(getActivity(), R.string.email_not_found, Toast.LENGTH_SHORT).show();
                break;

            case EMAIL_NOT_VALID:
                Toast.makeText(getActivity(), R.string.not_valid_email_entered, Toast.LENGTH_SHORT).show();
                break;

            case EMAIL_ALREADY_EXISTS:
                Toast.makeText(getActivity(), R.string.email_already_exists, Toast.LENGTH_SHORT).show();
                break;

            case USER_CREATED_PROFILE_NOT:
                Toast.makeText(getActivity(), "must handle", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onErrorProcess(Authentication.Status status) {
        if (listener == null) return;
        listener.finishLoading();

        // Only a NETWORK error shows a toast. Other error statuses end loading with no message.
        if (status == Authentication.Status.NETWORK)
            Toast.makeText(getActivity(), R.string.login_server_problem, Toast.LENGTH_SHORT).show();
    }

    /**
     * Implemented by the host activity. It runs the loading indicator with a label and, after
     * sign-in, receives the whereToGoAfter value the fragment was created with.
     */
    public interface OnLoginFragmentInteractionListener {

        void onLoginFragmentAfterLogin(int whereToGoAfter);

        void startLoading(String label);

        void finishLoading();
    }

}
