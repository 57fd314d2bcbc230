/*
 * Sign-in form with an email field, a login button that hands the typed text to the hosting
 * activity, and an optional link that opens registration in a browser. The shared model's
 * login-error flag tints the email text with the warning color. Any edit restores the field's own
 * colors, so the tint lasts only until the user types.
 */
package me.getscreen.agent.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.R;

public class LoginSignInFragment extends Fragment {

    private GetscreenModel mModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_signin, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText emailEditText = view.findViewById(R.id.text_email);
        // Keeps the field's original color list so the warning tint can be undone without knowing
        // the theme's colors.
        final ColorStateList emailColors = emailEditText.getTextColors();
        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);

        // True paints the text in the warning color and false restores the saved colors.
        mModel.getLoginError().observe(getViewLifecycleOwner(), b -> {
            if (b) {
                emailEditText.setTextColor(getResources().getColor(R.color.warning));
            } else {
                emailEditText.setTextColor(emailColors);
            }
        });

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, even of one character, clears the tint locally. The model's error
                // flag is not reset here, so a later true from the model tints the text again.
                emailEditText.setTextColor(emailColors);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity must implement GetscreenUI. getActivity() is null once the fragment
                // is detached, and the click then does nothing. The email is passed exactly as
                // typed, with no trimming or checking.
                GetscreenUI ui = (GetscreenUI)getActivity();
                if (ui != null) {
                    ui.login(emailEditText.getText().toString());
                }
            }
        });

        TextView createAccountText = view.findViewById(R.id.create_account_text);
        // The layout may lack this text view, in which case no registration link is offered.
        if (createAccountText != null) {
            createAccountText.setText(getString(R.string.create_account, "Acme Remote"));
            createAccountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://acme-remote.example/registration?utm_source=getscreen&utm_medium=application&utm_campaign=registration"));
                    // startActivity throws when no app can handle the view intent. The catch turns
                    // that into a short toast instead of a crash.
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        if (v != null && v.getContext() != null) {
                            Toast.makeText(v.getContext(), R.string.cannot_open_browser, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }
}
