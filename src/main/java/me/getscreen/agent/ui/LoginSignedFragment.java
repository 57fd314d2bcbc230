/*
 * Signed-in view that shows the current login and the device ID from the shared model, plus an
 * optional contact-link button. Tapping the email block opens a popup menu with a dashboard entry
 * and, when allowed, a logout entry. Observers bound to the view lifecycle keep the texts and
 * visibilities in step with the model. Menu choices return to onMenuItemClick, which opens the
 * browser or asks the hosting activity to log out. The logout entry is kept only while
 * ConfigManager reports isHasLogin() as false.
 */
package me.getscreen.agent.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import me.getscreen.agent.ConfigManager;
import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.R;

public class LoginSignedFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

    private GetscreenModel mModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_signed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);
        // The text view is looked up again on each change, so a layout without it simply skips the
        // update.
        mModel.getLogin().observe(getViewLifecycleOwner(), s -> {
            TextView textEmail = view.findViewById(R.id.text_email);
            if (textEmail != null) {
                textEmail.setText(s);
            }
        });

        final View imageView = view.findViewById(R.id.menu_image);
        View.OnClickListener menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anchors the popup on the menu image when the layout has one, and otherwise on
                // the clicked block itself.
                PopupMenu popup = new PopupMenu(getContext(), imageView != null ? imageView : v);
                popup.getMenuInflater().inflate(R.menu.signed_menu, popup.getMenu());

                // When isHasLogin() is true the logout entry is removed before the popup is built
                // into view.
                if (ConfigManager.getInstance().isHasLogin()) {
                    popup.getMenu().removeItem(R.id.logout);
                }

                // The fragment itself handles the chosen item in onMenuItemClick.
                popup.setOnMenuItemClickListener(LoginSignedFragment.this);
                popup.show();
            }
        };
        View emailBlock = view.findViewById(R.id.email_block);
        if (emailBlock != null) {
            emailBlock.setOnClickListener(menuClickListener);
        }

        // An empty device ID clears the text and hides the whole block with GONE, so it takes no
        // space. Any other value fills the text and shows the block.
        mModel.getDeviceID().observe(getViewLifecycleOwner(), s -> {
            View deviceIDBlock = view.findViewById(R.id.device_id_block);
            TextView deviceIDText = view.findViewById(R.id.device_id_text);
            if (deviceIDBlock != null && deviceIDText != null) {
                if (s.equals("")) {
                    deviceIDText.setText("");
                    deviceIDBlock.setVisibility(View.GONE);
                } else {
                    deviceIDText.setText(s);
                    deviceIDBlock.setVisibility(View.VISIBLE);
                }
            }
        });

        final TextView contactLinkButton = view.findViewById(R.id.contact_link_button);
        contactLinkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The link is read from the model at click time, so the latest value is used. An
                // empty link does nothing.
                String uri = mModel.getContactLink().getValue();
                if (!uri.isEmpty()) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    try {
                        startActivity(i);
                    } catch (Exception e) {
                        if (v != null && v.getContext() != null) {
                            Toast.makeText(v.getContext(), R.string.cannot_open_browser, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        // The button is GONE while the link is empty, which keeps the click handler from seeing an
        // empty link in normal use.
        mModel.getContactLink().observe(getViewLifecycleOwner(), s -> {
            if (contactLinkButton != null) {
                if (s.equals("")) {
                    contactLinkButton.setVisibility(View.GONE);
                } else {
                    contactLinkButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the dashboard and logout ids to mark them consumed, and false for any
        // other id, leaving it unhandled.
        int id = item.getItemId();
        if (id == R.id.dashboard) {
            // Opens the dashboard in a browser. If no app takes the intent, a toast is shown,
            // provided a context is still available.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://acme-remote.example/dashboard/?utm_source=agent&utm_campaign=dashboard"));
            try {
                startActivity(i);
            } catch (Exception e) {
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, R.string.cannot_open_browser, Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        if (id == R.id.logout) {
            // Пункт есть в меню, только если ConfigManager.getInstance().isHasLogin() == false,
            // но оставлена повторная проверка
            if (!ConfigManager.getInstance().isHasLogin()) {
                // Logout goes through the hosting activity. A detached fragment has no activity
                // and skips the call.
                GetscreenUI ui = (GetscreenUI)getActivity();
                if (ui != null) {
                    ui.logout();
                }
            }
            return true;
        }
        return false;
    }
}
