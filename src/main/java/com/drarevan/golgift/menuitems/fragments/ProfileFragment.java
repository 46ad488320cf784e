package com.drarevan.golgift.menuitems.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarevan.golgift.R;
import com.drarevan.golgift.menuitems.handlers.Authentication;
import com.drarevan.golgift.menuitems.provider.ProfileDataProvider;
import com.drarevan.golgift.model.UserData;

/**
 * Fragment that shows the profile information of the logged in (authenticated) user.
 * Additionally, the user can change some of his/her profile information from profile fragment.
 * Other general-purpose functionalities provided by this fragment are applying changes on
 * profile and logging out.
 */
public class ProfileFragment extends Fragment implements ProfileDataProvider.ProfileDataProviderListener, Authentication.AuthenticationStatusChanged {

    private OnProfileFragmentInteractionListener listener;
    private TextView email;
    private EditText name;
    private EditText phone;
    private EditText oldPassword;
    private EditText newPassword;

    public ProfileFragment() {
        // Required empty public constructor
    }

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set this class as the interaction listener for Authentication class
        Authentication.instance.setListener(this);
        // Load user profile data and set report interface to this fragment class
        ProfileDataProvider profileDataProvider = new ProfileDataProvider();
        // Profile data returns through profileDataProvided, which closes the loader started below.
        profileDataProvider.setListener(this);
        profileDataProvider.loadUserData();
        listener.startLoading("Retrieving profile data");

        // Inflate fragment
        View parent = inflater.inflate(R.layout.fragment_profile, container, false);

        // Find edit texts
        email = (TextView)parent.findViewById(R.id.fragment_profile_email);
        name = (EditText)parent.findViewById(R.id.fragment_profile_edit_name);
        phone = (EditText)parent.findViewById(R.id.fragment_profile_edit_phone);
        oldPassword = (EditText)parent.findViewById(R.id.fragment_profile_edit_oldpassword);
        newPassword = (EditText)parent.findViewById(R.id.fragment_profile_edit_newpassword);

        // Find edit button and set listener
        Button applyChanges = (Button)parent.findViewById(R.id.fragment_profile_edit_button);
        // Both password fields empty changes only name and phone (flag false). Both filled also
        // changes the password (flag true). Exactly one filled sends nothing and shows a hint.
        applyChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check all rules for making a change so as to notify if violated
                if(oldPassword.getText().toString().matches("") && newPassword.getText().toString().matches("")){
                        listener.startLoading("Applying Changes");
                        Authentication.instance.changeProfile(
                                name.getText().toString(),
                                phone.getText().toString(),
                                oldPassword.getText().toString(),
                                newPassword.getText().toString(),
                                false
                        );
                } else if(!oldPassword.getText().toString().matches("") && !newPassword.getText().toString().matches("")){
                    listener.startLoading("Applying Changes");
                    Authentication.instance.changeProfile(
                            name.getText().toString(),
                            phone.getText().toString(),
                            oldPassword.getText().toString(),
                            newPassword.getText().toString(),
                            true
                    );
                } else {
                    Toast.makeText(getActivity(), getString(R.string.change_password_profile), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Find logout button and set listener
        Button logout = (Button)parent.findViewById(R.id.fragment_profile_logout_button);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No loader is started here; the logout result arrives through the
                // AuthenticationStatusChanged callbacks.
                Authentication.instance.logout();
            }
        });

        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnProfileFragmentInteractionListener) {
            listener = (OnProfileFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void profileDataProvided(UserData userData) {
        // The provider answers after this page may be gone: a detached one ignores the answer.
        if (listener == null) return;
        listener.finishLoading();
        // Missing user data forces a logout, so the user must log in again.
        if(userData != null){
            email.setText(userData.getEmail());
            name.setText(userData.getName());
            phone.setText(userData.getPhone());
        } else {
            // No user data available; log out so the user logs in again
            Authentication.instance.logout();
        }

    }

    @Override
    public void onSuccessfulProcess(Authentication.Status status) {
        // Authentication keeps reporting here after this fragment is gone: a detached one (no
        // host listener) ignores the report.
        if (listener == null) return;
        listener.finishLoading();
        // Only CHANGED and LOGGED_OUT show a message; other statuses just close the loader.
        switch (status){
            case CHANGED:
                Toast.makeText(getActivity(), R.string.profile_change_text, Toast.LENGTH_SHORT).show();
                break;
            case LOGGED_OUT:
                Toast.makeText(getActivity(), R.string.logout_text, Toast.LENGTH_SHORT).show();
                // After logging out, the host is told to leave this page.
                listener.onProfileFragmentAfterLogout();
                break;
        }
    }

    @Override
    public void onFailedProcess(Authentication.Status status) {
        // Reports can arrive after detach, so a missing host means the report is ignored.
        if (listener == null) return;
        listener.finishLoading();
        // Only INCORRECT_PASSWORD gets a message; other failures just close the loader.
        switch (status){
            case INCORRECT_PASSWORD:
                Toast.makeText(getActivity(), R.string.incorrect_current_password_text, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onErrorProcess(Authentication.Status status) {
    if (listener == null) return;
    listener.finishLoading();
        // Only NETWORK errors get a message; others just close the loader.
        switch (status){
            case NETWORK:
                Toast.makeText(getActivity(), R.string.login_server_problem, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public interface OnProfileFragmentInteractionListener {
        void onProfileFragmentAfterLogout();
        void startLoading(String title);
        void finishLoading();
    }
}
