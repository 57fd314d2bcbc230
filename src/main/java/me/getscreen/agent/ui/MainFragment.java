/*
 * Main screen with a container whose child switches between the active-session view and the
 * waiting view according to the app status. It also has a warning line driven by the model's
 * warning value. Both observers read the activity-scoped GetscreenModel and are tied to the view
 * lifecycle. Permission warnings make the line clickable and route the click to the matching
 * request method on the hosting activity, which must implement GetscreenUI.
 */
package me.getscreen.agent.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.R;

public class MainFragment extends Fragment {

    private GetscreenModel mModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The model is scoped to the activity, so the status and warning seen here are the same
        // values the child fragments observe.
        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);
        mModel.getStatus().observe(getViewLifecycleOwner(), status -> {
            // Only APP_STATUS_ACTIVE selects the active view. Every other value, including unlisted
            // ones, shows the waiting view. Each change commits a new child fragment.
            if (status == GetscreenJNI.APP_STATUS_ACTIVE) {
                showActive();
            } else {
                showWaiting();
            }
        });

        final TextView warningText = view.findViewById(R.id.warning_text);
        // Each case sets text, visibility and click listener together, so no action from an
        // earlier warning stays attached. The internet and addon warnings only inform and take no
        // click. The permission warnings each open the matching request in the activity.
        mModel.getWarning().observe(getViewLifecycleOwner(), warning -> {
            switch (warning) {
                case GetscreenModel.WARNING_INTERNET:
                    warningText.setText(R.string.warning_internet);
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setOnClickListener(null);
                    break;
                case GetscreenModel.WARNING_GRANT_CAPTURE:
                    warningText.setText(R.string.warning_capture);
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetscreenUI ui = (GetscreenUI)getActivity();
                            // The activity is looked up at click time rather than when the warning
                            // is set, so a recreated activity still receives the request.
                            ui.requestPermissionCapture();
                        }
                    });
                    break;
                case GetscreenModel.WARNING_GRANT_INPUT:
                    // This message, like the overlay and addon ones, takes an app name as a format
                    // argument. The internet, capture and storage messages use fixed strings.
                    warningText.setText(getString(R.string.warning_input, "Acme Remote"));
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetscreenUI ui = (GetscreenUI)getActivity();
                            // Each permission case wires its own request method. Moving a case's
                            // text without its listener would pair a message with the wrong
                            // request.
                            ui.requestPermissionInput();
                        }
                    });
                    break;
                case GetscreenModel.WARNING_GRANT_STORAGE:
                    warningText.setText(R.string.warning_storage);
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetscreenUI ui = (GetscreenUI)getActivity();
                            ui.requestPermissionStorage();
                        }
                    });
                    break;
                case GetscreenModel.WARNING_GRANT_SAW:
                    warningText.setText(getString(R.string.warning_saw, "Acme Remote"));
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetscreenUI ui = (GetscreenUI)getActivity();
                            ui.requestPermissionSAW();
                        }
                    });
                    break;
                case GetscreenModel.WARNING_INSTALL_ADDON:
                    warningText.setText(getString(R.string.warning_addon, "Acme Remote"));
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setOnClickListener(null);
                    break;
                // Any other value, WARNING_NONE included, hides the line, empties it and drops its
                // click action.
                default:
                    warningText.setText("");
                    warningText.setVisibility(View.GONE);
                    warningText.setOnClickListener(null);
                    break;
            }
        });
    }

    /**
     * Replaces the current child with a new active view. The old child's view is destroyed, which
     * also cancels a previous active view's timer in its onDestroyView.
     */
    private void showActive() {
        MainActiveFragment activeFragment = new MainActiveFragment();
        // commit() schedules the transaction, and the swap happens on a later main-thread pass
        // rather than before this returns.
        getChildFragmentManager().beginTransaction().replace(R.id.main_fragment_container, activeFragment).commit();
    }

    private void showWaiting() {
        // A fresh waiting view recomputes its widgets from the model as soon as its observers
        // attach, because LiveData delivers the current value on attach.
        MainWaitingFragment waitingFragment = new MainWaitingFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.main_fragment_container, waitingFragment).commit();
    }
}
