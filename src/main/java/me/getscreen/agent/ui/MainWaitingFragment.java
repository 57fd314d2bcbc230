/*
 * Three observers on the shared model, for the URL, the status and the one-time flag, all lead
 * into updateStatus. updateStatus rebuilds the status line, QR image, share button and help text
 * from the current model values, not from the value that changed. A change of the one-time flag
 * runs updateOneTime first and then updateStatus, so the status-based visibility has the last
 * word. Share clicks open a popup whose chosen item id is passed to the activity's shareLink.
 */
package me.getscreen.agent.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.R;

/**
 * Waiting view. It shows the connection status and, once the agent is connected or a session is
 * active, the URL, the QR code and the share options.
 */
public class MainWaitingFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

    /**
     * Set in onViewCreated. updateStatus returns early while it is still null.
     */
    private GetscreenModel mModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_waiting, container, false);
    }

    /**
     * One listener is shared by the share button and the URL text, so either opens the same menu,
     * anchored on whichever view was clicked.
     */
    private final View.OnClickListener mShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            PopupMenu popup = new PopupMenu(getContext(), v);
            popup.getMenuInflater().inflate(R.menu.share_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(MainWaitingFragment.this);
            popup.show();
        }
    };

    private void updateStatus(View view) {
        // Returns early for calls that arrive before onViewCreated has set the model.
        if (view == null || mModel == null) {
            return;
        }

        final TextView urlText = view.findViewById(R.id.url_text);
        final ImageView qrImage = view.findViewById(R.id.qr_image);
        final Button shareButton = view.findViewById(R.id.share_button);
        final TextView helpText = view.findViewById(R.id.help_text);

        // In one-time mode the link widgets start as INVISIBLE and keep their space, otherwise
        // they are GONE. CONNECT and ACTIVE turn INVISIBLE into VISIBLE. For example, one-time
        // while connecting gives INVISIBLE, one-time once connected gives VISIBLE, and not
        // one-time stays GONE for every status.
        int visibility;
        // getValue() is unboxed here and in the switch below, so both the one-time flag and the
        // status must already hold values when this runs.
        if (mModel.getOneTime().getValue()) {
            visibility = View.INVISIBLE;
        } else {
            visibility = View.GONE;
        }
        // The status line shows a fixed message for STOP, RUNNING and CONNECTING, the URL for
        // CONNECT and ACTIVE, and an unknown-status message for anything else.
        switch (mModel.getStatus().getValue()) {
            case GetscreenJNI.APP_STATUS_STOP:
                if (urlText != null) {
                    urlText.setText(R.string.app_status_stop);
                }
                break;
            case GetscreenJNI.APP_STATUS_RUNNING:
                if (urlText != null) {
                    urlText.setText(R.string.app_status_running);
                }
                break;
            case GetscreenJNI.APP_STATUS_CONNECTING:
                if (urlText != null) {
                    urlText.setText(R.string.app_status_connecting);
                }
                break;
            case GetscreenJNI.APP_STATUS_CONNECT:
            case GetscreenJNI.APP_STATUS_ACTIVE:
                if (visibility == View.INVISIBLE) {
                    visibility = View.VISIBLE;
                }

                if (urlText != null) {
                    urlText.setText(mModel.getUrl().getValue());
                }
                if (qrImage != null) {
                    Bitmap qr = mModel.getQR();
                    // When getQR() returns null, setImageBitmap is skipped, so an earlier image
                    // stays until a new one arrives.
                    if (qr != null) {
                        qrImage.setImageBitmap(qr);
                    }
                }
                break;
            default:
                if (urlText != null) {
                    urlText.setText(R.string.app_status_unknown);
                }
                break;
        }

        // The same visibility value goes to the QR image, share button and help text, so within
        // this method they appear or disappear together.
        if (qrImage != null) {
            qrImage.setVisibility(visibility);
        }

        if (shareButton != null) {
            shareButton.setVisibility(visibility);

            // Click actions follow visibility. A button that is not VISIBLE keeps no listener, so
            // the share menu opens only once a link is shown.
            if (visibility == View.VISIBLE) {
                shareButton.setOnClickListener(mShareClickListener);
            } else {
                shareButton.setOnClickListener(null);
            }
        }

        // This method never changes urlText's visibility; only updateOneTime does. In one-time
        // mode the status text therefore stays visible for every status, and only its click action
        // changes.
        if (urlText != null) {
            if (visibility == View.VISIBLE) {
                urlText.setOnClickListener(mShareClickListener);
            } else {
                urlText.setOnClickListener(null);
            }
        }

        if (helpText != null) {
            helpText.setVisibility(visibility);
        }
    }

    /**
     * Shows or hides the link widgets by the one-time flag alone and sets the title. updateStatus
     * runs after it and sets the visibility of the QR, share and help widgets from the status.
     */
    private void updateOneTime(View view, boolean oneTime) {
        final TextView urlText = view.findViewById(R.id.url_text);
        final ImageView qrImage = view.findViewById(R.id.qr_image);
        final Button shareButton = view.findViewById(R.id.share_button);
        final TextView helpText = view.findViewById(R.id.help_text);
        final TextView titleText = view.findViewById(R.id.title_text);

        if (urlText != null) {
            // This is the only place that shows or hides the URL text.
            urlText.setVisibility(oneTime ? View.VISIBLE : View.GONE);
        }

        if (qrImage != null) {
            qrImage.setVisibility(oneTime ? View.VISIBLE : View.GONE);
        }

        if (shareButton != null) {
            shareButton.setVisibility(oneTime ? View.VISIBLE : View.GONE);
        }

        if (helpText != null) {
            helpText.setVisibility(oneTime ? View.VISIBLE : View.GONE);
        }

        if (titleText != null) {
            // The title is chosen between two strings by the flag alone, whatever the status.
            titleText.setText(oneTime ? R.string.link_title : R.string.disabled_title);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);
        mModel.getUrl().observe(getViewLifecycleOwner(), s -> {
            updateStatus(view);
        });
        mModel.getStatus().observe(getViewLifecycleOwner(), status -> {
            updateStatus(view);
        });
        mModel.getOneTime().observe(getViewLifecycleOwner(), b -> {
            // Here b is the new flag value. updateStatus then reads the flag again from the model
            // for the status-dependent visibility.
            updateOneTime(view, b);
            updateStatus(view);
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each chosen item id is passed unchanged to the activity. Returning false reports the
        // click as unhandled to the popup.
        GetscreenUI ui = (GetscreenUI)getActivity();
        if (ui != null) {
            ui.shareLink(item.getItemId());
        }
        return false;
    }
}
