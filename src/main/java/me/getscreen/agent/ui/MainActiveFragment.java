/*
 * Active-session view that shows the elapsed time and the client's browser, city and IP from the
 * shared model, with a stop button that asks the activity to end the session. A Timer fires once a
 * second, hops to the UI thread and asks the activity to refresh its sessions. The session
 * observer redraws the texts whenever the model's session value changes. The timer is created in
 * onViewCreated and cancelled in onDestroyView, so it lives only as long as the view.
 */
package me.getscreen.agent.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.Timer;
import java.util.TimerTask;

import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenSession;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.R;

public class MainActiveFragment extends Fragment {

    private GetscreenModel mModel;
    /**
     * Background timer driving the once-a-second refresh. It is null whenever no view exists.
     */
    private Timer mTimer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_active, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling stops future ticks. Setting the field to null lets the next onViewCreated
        // start a fresh timer, since a cancelled java.util.Timer cannot be scheduled again.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);

        view.findViewById(R.id.stop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetscreenUI ui = (GetscreenUI)getActivity();
                if (ui != null) {
                    ui.stopSession();
                }
            }
        });

        // A null session is handled here: formatDuration receives it as is, and the connection
        // line is emptied.
        mModel.getSession().observe(getViewLifecycleOwner(), new Observer<GetscreenSession>() {
            @Override
            public void onChanged(GetscreenSession s) {
                TextView timeText = view.findViewById(R.id.time_text);
                if (timeText != null) {
                    timeText.setText(GetscreenUtils.formatDuration(s));
                }

                TextView connectionText = view.findViewById(R.id.connection_text);
                if (connectionText != null) {
                    if (s != null) {
                        // Fills connection_format with browser, city and ip, in that order.
                        connectionText.setText(getResources().getString(R.string.connection_format, s.browser, s.city, s.ip));
                    } else {
                        connectionText.setText("");
                    }
                }
            }
        });

        // Prevents a second timer from starting if the field is still set.
        if (mTimer == null) {
            mTimer = new Timer();
            // The first tick runs at once (delay 0) and then every 1000 ms. At fixed rate, ticks
            // that fall behind run in quick succession to catch up.
            mTimer.scheduleAtFixedRate(createTimerTask(), 0, 1000);
        }
    }

    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // A tick can run after the fragment is detached, when there is no activity.
                FragmentActivity host = getActivity();
                if (host == null) return;
                // Views may only be touched on the main thread, so the refresh is posted there
                // from the timer thread.
                host.runOnUiThread(new Runnable() {
                    public void run() {
                        updateTime();
                    }
                });
            }
        };
    }

    private void updateTime() {
        // This runs later on the UI thread, when the activity may already be gone, so it is
        // checked again.
        GetscreenUI ui = (GetscreenUI)getActivity();
        if (ui != null) {
            ui.updateSessions();
        }
    }
}
