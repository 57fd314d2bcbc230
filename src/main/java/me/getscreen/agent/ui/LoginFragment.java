/*
 * Switches the login area between a sign-in form and a signed-in view, based on the login value in
 * the activity-scoped GetscreenModel. Each change of that value picks a child fragment and
 * replaces whatever the container holds.
 */
package me.getscreen.agent.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.R;

public class LoginFragment extends Fragment {

    private GetscreenModel mModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The model comes from the activity's provider, so this fragment and its children share
        // one instance and see the same login value.
        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);
        // The observer is bound to the view lifecycle, so updates stop once the view is destroyed.
        // An empty string selects the sign-in form and any other value selects the signed view.
        mModel.getLogin().observe(getViewLifecycleOwner(), s -> {
            if (s.equals("")) {
                showSignIn();
            } else {
                showSigned();
            }
        });
    }

    private void showSignIn() {
        // A new child is created on every call, even when the same kind is already shown, and
        // replace() removes the previous one.
        LoginSignInFragment signInFragment = new LoginSignInFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.login_fragment_container, signInFragment).commit();
    }

    private void showSigned() {
        LoginSignedFragment signedFragment = new LoginSignedFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.login_fragment_container, signedFragment).commit();
    }
}
