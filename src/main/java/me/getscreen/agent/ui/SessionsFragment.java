/*
 * Shows the shared GetscreenModel's sessions in a RecyclerView table and keeps the list fresh
 * while the agent is active. onViewCreated builds a SessionAdapter, which observes the model's
 * session list, and registers a status observer that starts or cancels a Timer. Each tick runs on
 * the Timer thread and moves to the main thread to call GetscreenUI.updateSessions on the host
 * activity. RowHolder fills three cells and a detail panel for each row. Tapping a session row
 * expands its panel, and the adapter tracks the expanded row in mExpanded and mPreviousExpanded.
 */
package me.getscreen.agent.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.GetscreenModel;
import me.getscreen.agent.GetscreenSession;
import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.R;

/**
 * Settings-free session table: adapter row 0 is a header and each later row is one session. While
 * the model status is APP_STATUS_ACTIVE, the activity is asked to refresh sessions once a second.
 */
public class SessionsFragment extends Fragment {

    /**
     * Scoped to the activity through ViewModelProvider(requireActivity()), so other fragments of
     * the same activity get the same model instance.
     */
    private GetscreenModel mModel;
    private RecyclerView mSessions;
    /**
     * Non-null only while a repeating refresh task is scheduled. Every cancel also sets it to null
     * so the status observer can start a new timer later.
     */
    private Timer mTimer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_sessions, container, false);
    }

    /**
     * The status observer is bound to the view lifecycle and stops firing once the view is gone,
     * so it can no longer cancel the timer. Cancelling here stops the ticks together with the
     * view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mModel = new ViewModelProvider(requireActivity()).get(GetscreenModel.class);

        mSessions = view.findViewById(R.id.sessions_list);

        mSessions.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter has to be built here, after the view exists, because its constructor calls
        // getViewLifecycleOwner.
        mSessions.setAdapter(new SessionAdapter(mModel));
        mSessions.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL));

        // refresh the session list every second while a session is active
        mModel.getStatus().observe(getViewLifecycleOwner(), status -> {
            if (status == GetscreenJNI.APP_STATUS_ACTIVE) {
                // The null check stops repeated active-status updates from starting a second
                // timer, so only one timer ticks at a time.
                if (mTimer == null) {
                    mTimer = new Timer();
                    // A delay of 0 gives an immediate first refresh, then one every 1000 ms. A
                    // fixed rate means late ticks are caught up rather than skipped.
                    mTimer.scheduleAtFixedRate(createTimerTask(), 0, 1000);
                }
            } else {
                // Any status other than active stops the refresh. cancel stops future ticks, but a
                // tick that is already running can still post its Runnable, which is why that
                // Runnable checks the activity again.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        });
    }

    /**
     * Builds a fresh TimerTask for each new Timer, because a TimerTask that has already been
     * scheduled cannot be scheduled again.
     */
    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // A tick can run after the fragment is detached, when there is no activity.
                FragmentActivity host = getActivity();
                if (host == null) return;
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment can detach between posting and running, so the activity is
                        // read again on the main thread. The cast requires the host activity to be
                        // a GetscreenUI.
                        GetscreenUI activity = (GetscreenUI)getActivity();
                        if (activity != null) {
                            activity.updateSessions();
                        }
                    }
                });
            }
        };
    }

    /**
     * Adapter position 0 is the header and position n shows list index n-1. mExpanded holds the
     * adapter position of the row that should be expanded, or NO_POSITION. mPreviousExpanded
     * records the row last bound as expanded, so the next click can collapse it.
     */
    private class SessionAdapter extends RecyclerView.Adapter<RowHolder> {

        private final GetscreenModel mModel;
        /**
         * Stays null until the observer first delivers a list. Until then getItemCount reports
         * only the header.
         */
        private List<GetscreenSession> mSessions;
        private int mExpanded = RecyclerView.NO_POSITION;
        private int mPreviousExpanded = RecyclerView.NO_POSITION;

        public SessionAdapter(@NonNull GetscreenModel model) {
            mModel = model;

            // The observer is tied to the view lifecycle, so it is removed with the view.
            // notifyDataSetChanged rebinds every row, but mExpanded is kept, so the same position
            // stays expanded even if a different session now sits there.
            model.getSessions().observe(getViewLifecycleOwner(), sessions -> {
                mSessions = sessions;
                notifyDataSetChanged();
            });
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.session_table_item, viewGroup, false);

            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            // This position is captured in the click listener below as it was at bind time, not as
            // it is when the click happens.
            int holderPosition = holder.getBindingAdapterPosition();

            if (holderPosition == 0) {
                holder.setupHeader();
                // Holders are recycled. A holder that last showed an expanded session row would
                // otherwise keep its visible panel and its click listener.
                holder.detailedView.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(null);
            } else {
                // getSession returns null for an index outside the list. setupSession then blanks
                // every cell.
                GetscreenSession session = getSession(holderPosition);
                holder.setupSession(session);

                boolean isExpanded = (holderPosition == mExpanded);
                if (isExpanded) {
                    // Recording the bound expanded row lets the next click on any row collapse it.
                    mPreviousExpanded = holderPosition;
                }
                holder.detailedView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holderPosition == RecyclerView.NO_POSITION) {
                            return;
                        }

                        // Example: rows 1 to 3, with row 2 expanded, so mExpanded and
                        // mPreviousExpanded are both 2. Clicking row 3 sets mExpanded to 3,
                        // rebinds row 2 collapsed, and then rebinds row 3 expanded, which sets
                        // mPreviousExpanded to 3. Clicking row 3 again sets mExpanded to
                        // NO_POSITION and collapses it.
                        mExpanded = isExpanded ? RecyclerView.NO_POSITION : holderPosition;
                        if (mPreviousExpanded != RecyclerView.NO_POSITION) {
                            notifyItemChanged(mPreviousExpanded);
                            mPreviousExpanded = RecyclerView.NO_POSITION;
                        }
                        notifyItemChanged(holderPosition);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count is the session count plus 1 for the header. Two sessions give 3 rows, and
            // a null or empty list gives 1.
            int count = 0;
            if (mSessions != null) {
                count += mSessions.size();
            }

            // header
            count++;

            return count;
        }

        /**
         * Subtracts the header row, so position 1 maps to index 0. Position 0 or any position past
         * the end returns null.
         */
        private GetscreenSession getSession(int position) {
            position--;

            if (mSessions != null &&
                    position >= 0 &&
                    position < mSessions.size()) {
                return mSessions.get(position);
            }

            return null;
        }
    }

    /**
     * Header and session rows share one layout. Each setup method resets background, typeface and
     * text, so a recycled holder keeps no styling from its previous role.
     */
    private static class RowHolder extends RecyclerView.ViewHolder {

        private final TextView ipView;
        private final TextView durationView;
        private final TextView dateView;
        private final View detailedView;
        private final TextView detailedSourceView;
        private final TextView detailedTimeView;

        public RowHolder(@NonNull View itemView) {
            super(itemView);

            ipView = itemView.findViewById(R.id.session_ip);
            durationView = itemView.findViewById(R.id.session_duration);
            dateView = itemView.findViewById(R.id.session_date);
            detailedView = itemView.findViewById(R.id.detailed);
            detailedSourceView = itemView.findViewById(R.id.text_detailed_source);
            detailedTimeView = itemView.findViewById(R.id.text_detailed_time);
        }

        public TextView getIpView() {
            return ipView;
        }

        public TextView getDurationView() {
            return durationView;
        }

        public TextView getDateView() {
            return dateView;
        }

        public void setupHeader() {
            ipView.setBackgroundResource(R.drawable.session_header_background);
            durationView.setBackgroundResource(R.drawable.session_header_background);
            dateView.setBackgroundResource(R.drawable.session_header_background);

            ipView.setTypeface(null, Typeface.BOLD);
            durationView.setTypeface(null, Typeface.BOLD);
            dateView.setTypeface(null, Typeface.BOLD);

            ipView.setText(R.string.ip_address);
            durationView.setText(R.string.duration);
            dateView.setText(R.string.date);
        }

        /**
         * The detail texts are filled even while the panel is hidden, so expanding a row needs no
         * rebind with extra data.
         */
        public void setupSession(GetscreenSession session) {
            ipView.setBackgroundResource(R.drawable.session_cell_background);
            durationView.setBackgroundResource(R.drawable.session_cell_background);
            dateView.setBackgroundResource(R.drawable.session_cell_background);

            ipView.setTypeface(null, Typeface.NORMAL);
            durationView.setTypeface(null, Typeface.NORMAL);
            dateView.setTypeface(null, Typeface.NORMAL);

            if (session != null) {
                ipView.setText(session.ip);
                durationView.setText(GetscreenUtils.formatDuration(session));
                dateView.setText(GetscreenUtils.formatDate(session.start));

                detailedSourceView.setText(GetscreenUtils.formatSource(session));
                detailedTimeView.setText(GetscreenUtils.formatTimeFromTo(session));
            } else {
                ipView.setText("");
                durationView.setText("");
                dateView.setText("");

                detailedSourceView.setText("");
                detailedTimeView.setText("");
            }
        }
    }
}
