/*
 * Builds the agent settings screen from the activity-scoped GetscreenModel. Each checkbox or field
 * mirrors a model LiveData, and user changes go to GetscreenUI methods on the host activity rather
 * than into the model. A control is disabled when ConfigManager already supplies its value, and
 * also while the model's lock-settings flag is true. Autostart and battery-optimization state are
 * read outside the model, so a one-second Timer re-reads them on the main thread. Turning fast
 * access on first needs the user to confirm in a dialog.
 */
package me.getscreen.agent.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Timer;
import java.util.TimerTask;

import me.getscreen.agent.BuildConfig;
import me.getscreen.agent.ConfigManager;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.OnBootReceiver;
import me.getscreen.agent.R;

public class SettingsFragment extends Fragment {

    private GetscreenModel mModel;
    /**
     * Created in onViewCreated only when null, so a recreated view reuses the running timer. It is
     * cancelled only in onDestroy.
     */
    private Timer mTimer;

    /**
     * Sends edited text to the activity. setName is skipped when the text already equals the
     * activity's name, for example when the name observer itself just set the text.
     */
    private final TextWatcher mNameEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s == null) {
                return;
            }

            GetscreenUI activity = (GetscreenUI)getActivity();
            if (activity == null) {
                return;
            }

            String str = s.toString();
            String name = activity.getName();
            // A null name counts as different, so the first edit always calls setName. An emptied
            // field sends the empty string.
            if (name == null || name.compareTo(str) != 0) {
                activity.setName(str);
            }
        }
    };

    /**
     * Shared by both autostart hint texts, whose listeners are set in updateCheckAutostart.
     */
    private final View.OnClickListener mAutostartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetscreenUtils.showAutoStartManagement(getContext(), true);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer outlives the view between onDestroyView and onDestroy. Ticks in that window do
        // nothing, because both updaters return when getView is null.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GetscreenUI activity = (GetscreenUI)getActivity();
        if (activity != null) {
            // Runs on every resume, not only the first, so the only-view state is refreshed after
            // returning from another screen.
            activity.refreshOnlyView();
        }
    }

    /**
     * With no control value in ConfigManager the box is always usable. With one, the box is
     * enabled only when the configured value is true and the model's control value is false. So it
     * can turn control on, but becomes disabled once the model reports control on.
     */
    private boolean isEnabledControl() {
        if (ConfigManager.getInstance().isHasControl()) {
            Boolean control = ConfigManager.getInstance().isControl();
            return (control != null && !mModel.getControl().getValue() && control);
        }

        return true;
    }

    /**
     * This method and the four below share one rule: a value present in ConfigManager disables the
     * matching control.
     */
    private boolean isEnabledOneTime() {
        return !ConfigManager.getInstance().isHasFastAccess();
    }

    private boolean isEnabledFileTransfer() {
        return !ConfigManager.getInstance().isHasFileTransfer();
    }

    private boolean isEnabledConfirmation() {
        return !ConfigManager.getInstance().isHasConfirmation();
    }

    private boolean isEnabledDeviceName() {
        return !ConfigManager.getInstance().isHasDeviceName();
    }

    private boolean isEnabledServer() {
        return !ConfigManager.getInstance().isHasServer();
    }

    /**
     * Ignores ids that the inflated layout does not contain.
     */
    private void setViewVisibility(View view, int id, int visibility) {
        View v = view.findViewById(id);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);

        final CheckBox controlBox = view.findViewById(R.id.control_box);
        // Remote control needs the addon or API 24 (N) or higher. Otherwise the box stays
        // unchecked and disabled, and its description is replaced.
        if (GetscreenUtils.isUseAddon() || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            mModel.getControl().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean aBoolean) {
                    controlBox.setChecked(aBoolean);
                    // This is re-evaluated on every change because isEnabledControl reads the
                    // model's control value. A settings lock keeps the box disabled.
                    controlBox.setEnabled(isEnabledControl() && !mModel.getLockSettings().getValue());
                }
            });
            controlBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GetscreenUI activity = (GetscreenUI)getActivity();
                    if (activity != null) {
                        // A checked box means control is allowed, so setOnlyView receives the
                        // inverse.
                        activity.setOnlyView(!controlBox.isChecked());
                    }
                }
            });
            // Sets the enabled state before the observer first fires. The observer then also
            // applies the settings lock.
            controlBox.setEnabled(isEnabledControl());
        } else {
            controlBox.setChecked(false);
            controlBox.setEnabled(false);

            TextView controlText = view.findViewById(R.id.control_text);
            if (controlText != null) {
                controlText.setText(R.string.mouse_keyboard_control_desc_support);
            }
        }

        final CheckBox oneTimeBox = view.findViewById(R.id.one_time_box);
        mModel.getOneTime().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                oneTimeBox.setChecked(aBoolean);
            }
        });
        oneTimeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so showConfirmFastAccess sees the new
                // checked state.
                showConfirmFastAccess(v, oneTimeBox);
            }
        });

        final CheckBox fileTransferBox = view.findViewById(R.id.file_transfer_box);
        mModel.getFileDownload().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                fileTransferBox.setChecked(aBoolean);
            }
        });
        fileTransferBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetscreenUI activity = (GetscreenUI)getActivity();
                if (activity != null) {
                    activity.setFileDownload(fileTransferBox.isChecked());
                }
            }
        });
        fileTransferBox.setEnabled(isEnabledFileTransfer());

        final CheckBox confirmationBox = view.findViewById(R.id.confirmation_box);
        mModel.getConfirmation().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // The box is the inverse of the model value. A model confirmation of true shows an
                // unchecked box, and checking it calls setConfirmation(false).
                confirmationBox.setChecked(!aBoolean);
            }
        });
        confirmationBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetscreenUI activity = (GetscreenUI)getActivity();
                if (activity != null) {
                    activity.setConfirmation(!confirmationBox.isChecked());
                }
            }
        });
        confirmationBox.setEnabled(isEnabledConfirmation());

        final CheckBox autostartBox = view.findViewById(R.id.autostart_box);
        autostartBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Autostart is stored through OnBootReceiver, not the model. The first hint is
                // updated at once instead of waiting for a timer tick.
                OnBootReceiver.setAutostart(getContext(), autostartBox.isChecked());
                updateCheckAutostart(view, R.id.check_autostart_1_text, autostartBox.isChecked());
            }
        });
        // force is true so the box and its hint are set from the stored value even if they already
        // match.
        updateCheckAutostart(true);

        final CheckBox preventSleepBox = view.findViewById(R.id.prevent_sleep_box);
        // Sleep prevention is offered only from API 23 (M) and not on a television; otherwise its
        // frame is hidden. The lock observer still sets the box's enabled state in that case.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !GetscreenUtils.isTelevision(getContext())) {
            preventSleepBox.setChecked(GetscreenUtils.checkIgnoringBatteryOptimizations(getActivity()));
            preventSleepBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the app already ignores battery optimizations, the system change screen
                    // is opened; otherwise BatteryRequestActivity is started. The box itself is
                    // not changed here, and the next timer tick re-reads the state.
                    if (GetscreenUtils.checkIgnoringBatteryOptimizations(getActivity())) {
                        Intent intent = GetscreenUtils.requestChangeBatteryOptimizations(getActivity());
                        try {
                            startActivity(intent);
                        } catch (Exception ex) {
                            if (v != null && v.getContext() != null) {
                                Toast.makeText(v.getContext(), R.string.cannot_open_battery, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), me.getscreen.agent.request.BatteryRequestActivity.class);
                        try {
                            startActivity(intent);
                        } catch (Exception ex) {
                            if (v != null && v.getContext() != null) {
                                Toast.makeText(v.getContext(), R.string.cannot_open_battery, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            // The second hint depends on whether sleep prevention is currently on.
            updateCheckAutostart(view, R.id.check_autostart_2_text, preventSleepBox.isChecked());
        } else {
            setViewVisibility(view, R.id.prevent_sleep_frame, View.GONE);
        }

        final EditText nameEditText = view.findViewById(R.id.name_text);
        mModel.getName().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                if (s != null) {
                    Editable edit = nameEditText.getText();
                    // Only differing text is written back, because setText fires the text watcher.
                    if (edit != null && s.compareTo(edit.toString()) != 0) {
                        nameEditText.setText(s);
                    }
                }
            }
        });
        nameEditText.setEnabled(isEnabledDeviceName());
        // Added after the observer so the watcher also handles text the observer sets. Its own
        // comparison then skips setName.
        nameEditText.addTextChangedListener(mNameEditTextWatcher);

        final View exitButton = view.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetscreenUI activity = (GetscreenUI)getActivity();
                if (activity != null) {
                    activity.exit();
                }
            }
        });

        final Button serverButton = view.findViewById(R.id.server_button);
        serverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerDialogFragment dialog = new ServerDialogFragment();
                dialog.show(getChildFragmentManager(), null);
            }
        });
        serverButton.setEnabled(isEnabledServer());

        final TextView sendLogsView = view.findViewById(R.id.send_logs);
        if (sendLogsView != null) {
            sendLogsView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    GetscreenUtils.sendLogs(getActivity(), GetscreenJNI.getLoggerPath());
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

        TextView versionView = view.findViewById(R.id.version_text);
        if (versionView != null) {
            if (GetscreenUtils.isUseAddon()) {
                GetscreenUI activity = (GetscreenUI)getActivity();
                // A missing activity or an addon version of 0 is shown as "n/a".
                int mainVer = activity != null ? activity.getAddonVersion() : 0;
                String value = mainVer != 0 ? String.valueOf(mainVer) : "n/a";
                versionView.setText(String.format(getString(R.string.version_addon_text), BuildConfig.VERSION_NAME, value));
            } else {
                versionView.setText(String.format(getString(R.string.version_text), BuildConfig.VERSION_NAME));
            }
        }

        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(createTimerTask(), 0, 1000);
        }

        // Recomputes the enabled state of every control whenever the lock changes. The control box
        // repeats its support check so it stays disabled where unsupported. When locked, the
        // prevent-sleep box stays enabled only while unchecked: checked and locked means disabled,
        // and unchecked and locked means enabled.
        mModel.getLockSettings().observe(getViewLifecycleOwner(), new Observer<Boolean>() {

            @Override
            public void onChanged(Boolean aBoolean) {
                autostartBox.setEnabled(!aBoolean);
                controlBox.setEnabled(!aBoolean && isEnabledControl() && (GetscreenUtils.isUseAddon() || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N));
                oneTimeBox.setEnabled(!aBoolean && isEnabledOneTime());
                fileTransferBox.setEnabled(!aBoolean && isEnabledFileTransfer());
                confirmationBox.setEnabled(!aBoolean && isEnabledConfirmation());
                nameEditText.setEnabled(!aBoolean && isEnabledDeviceName());
                serverButton.setEnabled(!aBoolean && isEnabledServer());
                preventSleepBox.setEnabled(!aBoolean || !preventSleepBox.isChecked());
            }
        });
    }

    /**
     * Each tick re-reads battery-optimization state and the stored autostart value, without
     * forcing, on the main thread.
     */
    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so the updates are posted to the main thread. A tick can
                // run after the fragment is detached, when there is no activity.
                FragmentActivity host = getActivity();
                if (host == null) return;
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePreventBox();
                        updateCheckAutostart(false);
                    }
                });
            }
        };
    }

    /**
     * Does nothing once the view is gone. Otherwise it checks the box from the current
     * battery-optimization state and updates the second hint to match.
     */
    private void updatePreventBox() {
        View view = getView();
        if (view != null) {
            CheckBox preventSleepBox = view.findViewById(R.id.prevent_sleep_box);
            preventSleepBox.setChecked(GetscreenUtils.checkIgnoringBatteryOptimizations(getActivity()));
            updateCheckAutostart(view, R.id.check_autostart_2_text, preventSleepBox.isChecked());
        }
    }

    private void updateCheckAutostart(View view, int textId, boolean checked) {
        TextView checkAutostartText = view.findViewById(textId);
        // A hint is shown only when its option is on and showAutoStartManagement(null, false)
        // returns true. The listener is set on every call, so a visible hint is always tappable.
        if (checked && GetscreenUtils.showAutoStartManagement(null, false)) {
            checkAutostartText.setVisibility(View.VISIBLE);
        } else {
            checkAutostartText.setVisibility(View.GONE);
        }
        checkAutostartText.setOnClickListener(mAutostartListener);
    }

    private void showConfirmFastAccess(View view, CheckBox oneTimeBox) {
        if (oneTimeBox.isChecked()) {
            // The dialog cannot be cancelled, so the user has to choose. Allow logs the choice and
            // passes true to the activity.
            new MaterialAlertDialogBuilder(getActivity())
                    .setCancelable(false)
                    .setTitle(R.string.fast_access_title)
                    .setMessage(R.string.fast_access_msg)
                    .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "Settings", "accept to enable fast access");
                            applyOneTime(true);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // setChecked does not fire the box's click listener, so cancelling
                            // just reverts the box. The activity is never told, because nothing
                            // was applied.
                            oneTimeBox.setChecked(false);
                        }
                    })
                    .show();
        } else {
            applyOneTime(false);
        }
    }

    private void applyOneTime(boolean checked) {
        GetscreenUI activity = (GetscreenUI)getActivity();
        if (activity != null) {
            activity.setOneTime(checked);
        }
    }

    /**
     * Without force, the box is touched only when the stored value differs from it. Example:
     * stored true and box unchecked sets the box checked and recomputes the first hint, while
     * matching values leave the view untouched on that tick.
     */
    private void updateCheckAutostart(boolean force) {
        View view = getView();
        if (view != null) {
            CheckBox autostartBox = view.findViewById(R.id.autostart_box);

            boolean autostart = OnBootReceiver.isAutostart(getContext());
            if (force || autostart != autostartBox.isChecked()) {
                autostartBox.setChecked(autostart);
                updateCheckAutostart(view, R.id.check_autostart_1_text, autostartBox.isChecked());
            }
        }
    }
}
