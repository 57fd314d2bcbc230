/*
 * Shows a confirmation screen for a request coming from MainService, fills its text from the
 * newline-separated PARAM_TEXT extra, and counts down once per second on the decline button.
 * Accept, decline or reaching zero sends an ACTION_CONFIRM_RESULT service intent back to
 * MainService and then finishes the screen. A local ACTION_DO_CANCEL broadcast, sent through
 * sendCancel, closes the screen without sending a result. The receiver and the timer are set up in
 * onCreate and released in onDestroy.
 */
package me.getscreen.agent.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.MainService;
import me.getscreen.agent.R;

public class ConfirmRequestActivity extends AppCompatActivity {

    /**
     * These keys are read from the launching intent, and PARAM_TYPE and PARAM_RESPONSE are reused
     * as keys on the result intent sent to MainService.
     */
    public static final String PARAM_TYPE = "PARAM_TYPE";
    public static final String PARAM_TIMER = "PARAM_TIMER";
    public static final String PARAM_TEXT = "PARAM_TEXT";
    public static final String PARAM_RESPONSE = "PARAM_RESPONSE";

    public static final String ACTION_DO_CANCEL = "DO-CANCEL";

    /**
     * Countdown length in seconds when the launching intent has no PARAM_TIMER.
     */
    public static final int DEFAULT_TIMER = 10;

    private int mParamType;
    /**
     * Seconds left; each timer tick decrements it on the UI thread.
     */
    private int mParamTimer;

    /**
     * The decline button's layout text is used as a String.format pattern with the seconds left as
     * its single integer argument.
     */
    private String mDeclineFormat;

    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm);
        GetscreenUtils.setupOrientation(this);

        // Unregistered in onDestroy; while registered, a cancel broadcast finishes this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_DO_CANCEL));

        String name0 = null;
        String name1 = null;
        String name2 = null;
        String name3 = null;
        String path = null;

        Intent intent = getIntent();
        if (intent != null) {
            mParamType = intent.getIntExtra(PARAM_TYPE, 0);
            mParamTimer = intent.getIntExtra(PARAM_TIMER, DEFAULT_TIMER);

            String text = intent.getStringExtra(PARAM_TEXT);
            if (text != null) {
                // Example: "Alice\nPhone\nX\nRoom 1\n/sdcard/a.txt" gives name0 "Alice", name1
                // "Phone", name2 "X", name3 "Room 1" and path "/sdcard/a.txt"; any missing token
                // becomes an empty string.
                String[] tokens = text.split("\n");
                if (tokens.length >= 1)
                    name0 = tokens[0].trim();
                else
                    name0 = "";

                if (tokens.length >= 2)
                    name1 = tokens[1].trim();
                else
                    name1 = "";

                if (tokens.length >= 3)
                    name2 = tokens[2].trim();
                else
                    name2 = "";

                if (tokens.length >= 4)
                    name3 = tokens[3].trim();
                else
                    name3 = "";

                if (tokens.length >= 5)
                    path = tokens[4].trim();
                else
                    path = "";
            }
        } else {
            // Without an intent the names stay null, so the name text ends up empty and the path
            // view is hidden.
            mParamType = 0;
            mParamTimer = DEFAULT_TIMER;
        }

        // the third line of the text is not shown
        StringBuilder sb = new StringBuilder();
        // Only lines longer than three characters are kept, each followed by a newline; "Bob" is
        // dropped and "Alice" is kept.
        if (name0 != null && name0.length() > 3) {
            sb.append(name0);
            sb.append("\n");
        }
        if (name1 != null && name1.length() > 3) {
            sb.append(name1);
            sb.append("\n");
        }
        if (name3 != null && name3.length() > 3) {
            sb.append(name3);
            sb.append("\n");
        }

        // A download request replaces the caption with the download wording. Any other type keeps
        // the layout caption.
        if (mParamType == GetscreenJNI.REQUEST_DOWNLOAD) {
            TextView textView = findViewById(R.id.caption_text);
            textView.setText(R.string.request_confirm_download);
        }

        TextView textView = findViewById(R.id.name_text);
        textView.setText(sb.toString());

        textView = findViewById(R.id.path_text);
        // The path view takes up space only when a non-empty path was given.
        if (path != null && path.length() > 0) {
            textView.setText(path);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        Button button = findViewById(R.id.accept_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postResultAndFinish(GetscreenJNI.CONFIRM_ACCEPT);
            }
        });

        Button decline = findViewById(R.id.decline_button);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postResultAndFinish(GetscreenJNI.CONFIRM_DECLINE);
            }
        });

        // The format must be read before updateText replaces the button text with the formatted
        // one.
        mDeclineFormat = decline.getText().toString();
        updateText(decline);

        // With zero delay the first tick runs at once, so a timer of 10 shows 10, then 9 right
        // away, and reaches 0 and times out about nine seconds later.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(createTimerTask(), 0, 1000);
        }
    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        if (mTimer != null) {
            // Cancelling stops further ticks, so no timeout result is posted after the activity is
            // gone.
            mTimer.cancel();
            mTimer = null;
        }

        super.onDestroy();
    }

    /**
     * Any context in the same process can call this to close an open confirmation screen.
     */
    public static void sendCancel(Context context) {
        GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "Confirm", "cancel");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DO_CANCEL));
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "Confirm", "notification received");
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_DO_CANCEL.equals(action)) {
                    GetscreenJNI.logger(GetscreenJNI.LOG_INFO, "Confirm", "cancelled");
                }
            }
            // Finishes on every delivery, including a null intent or another action.
            finish();
        }
    };

    private void postResultAndFinish(final int response) {
        // The answer goes to MainService together with the request type it belongs to, then the
        // screen closes.
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("ACTION_CONFIRM_RESULT");
        intent.putExtra(PARAM_TYPE, mParamType);
        intent.putExtra(PARAM_RESPONSE, response);
        startService(intent);
        finish();
    }

    private void updateText(Button button) {
        if (button == null)
            button = findViewById(R.id.decline_button);
        String text = String.format(mDeclineFormat, mParamTimer);
        button.setText(text);
    }

    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the counter and the view are
                // handled on the UI thread instead.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mParamTimer--;
                        // Only an exact 0 ends the countdown. A starting value of zero or less
                        // goes negative and never sends a timeout result. An answer already given
                        // finishes the activity, and then no timeout is sent.
                        if (mParamTimer == 0 && !isFinishing()) {
                            postResultAndFinish(GetscreenJNI.CONFIRM_TIMEOUT);
                        } else {
                            updateText(null);
                        }
                    }
                });
            }
        };
    }
}
