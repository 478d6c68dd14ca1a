/*
 * Shows live network sync statistics in a debug overlay, as one process-wide instance that
 * inflates a layout into a given container and rewrites seven text lines on each update. Callers
 * build a snapshot with the shared SyncOverlayData.Builder and pass it to updateOverlay. The
 * builder's tick-rate and round-trip setters fold each new positive sample into a running mean,
 * using the data last shown and static sample counters. Both the builder and the data object are
 * reused singletons, so each snapshot overwrites the previous one in place. clearInstance drops
 * the view, the shown data and the counters, so the next session starts its averages afresh.
 */
package com.lanravo.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;

import java.util.Locale;

@SuppressWarnings("unused")
public class SyncOverlayView extends View {
    private static final String TAG = "SYNC_OVERLAY_VIEW";

    private static SyncOverlayView mInstance;
    /**
     * Data last shown. The builder reads its averages in order to extend them, so it has to be the
     * snapshot from the previous update.
     */
    private static SyncOverlayData mData;
    /**
     * Number of positive samples folded into each mean so far. The counters grow across updates
     * and are reset only by clearInstance.
     */
    private static int mTickRateUpdateCount = 0;
    private static int mRoundTripUpdateCount = 0;

    private final TextView tvServerIp;
    private final TextView tvSleepInterval;
    private final TextView tvTickRate;
    private final TextView tvRoundTrip;
    private final TextView tvGameDataSent;
    private final TextView tvDisconnect;
    private final TextView tvServerTime;

    private SyncOverlayView(final Context context, ViewGroup overlayContainer) {
        super(context);

        // With attachToRoot true, inflate adds the layout to overlayContainer and returns the
        // container itself, so the lookups below search the whole container.
        View overlayRoot = LayoutInflater.from(context).inflate(R.layout.sync_debug_overlay, overlayContainer, true);

        tvServerIp = overlayRoot.findViewById(R.id.tvServerIp);
        tvSleepInterval = overlayRoot.findViewById(R.id.tvSleepInterval);
        tvTickRate = overlayRoot.findViewById(R.id.tvTickRate);
        tvRoundTrip = overlayRoot.findViewById(R.id.tvRoundTrip);
        tvGameDataSent = overlayRoot.findViewById(R.id.tvGameDataSent);
        tvDisconnect = overlayRoot.findViewById(R.id.tvDisconnect);
        tvServerTime = overlayRoot.findViewById(R.id.tvServerTime);

        // Starts from an empty snapshot ("N/A" and zeros), so the first render has data and the
        // first averaged sample has a zero mean to seed from.
        mData = new SyncOverlayData();

        updateOverlayText();
    }

    /**
     * Returns null until the two-argument overload has created the view, and again after
     * clearInstance.
     */
    public static SyncOverlayView getInstance() {
        return mInstance;
    }

    /**
     * Only the first call uses context and overlayContainer; later calls return the existing view
     * and ignore both arguments.
     */
    public static SyncOverlayView getInstance(final Context context, ViewGroup overlayContainer) {
        if (null == mInstance) {
            mInstance = new SyncOverlayView(context, overlayContainer);
        }
        return mInstance;
    }

    public static synchronized void clearInstance() {
        mInstance = null;
        mData = null;
        mTickRateUpdateCount = 0;
        mRoundTripUpdateCount = 0;
    }

    public synchronized void updateOverlay(SyncOverlayData data) {
        mData = data;
        updateOverlayText();
    }

    /**
     * Formats with the default locale, so decimals may use a comma. For example, an avgTickRate of
     * 12.34 and a lastTickRate of 15 show as "Tick Rate: 12.3ms (15ms)".
     */
    private void updateOverlayText() {
        tvServerIp.setText(String.format(Locale.getDefault(), "Server IP: %s",
                mData.serverIp));
        tvSleepInterval.setText(String.format(Locale.getDefault(), "Sleep: %dms",
                mData.sleepInterval));
        tvTickRate.setText(String.format(Locale.getDefault(), "Tick Rate: %.1fms (%.0fms)",
                mData.avgTickRate, mData.lastTickRate));
        tvRoundTrip.setText(String.format(Locale.getDefault(), "RoundTrip: %.1fms (%.0fms)",
                mData.avgRoundTrip, mData.lastRoundTrip));
        tvGameDataSent.setText(String.format(Locale.getDefault(), "Game Data: %dB (%dmsg)",
                mData.totalGameDataSent, mData.totalMessagesSent));
        tvDisconnect.setText(String.format(Locale.getDefault(), "Disc: %d @%.1fs (%.1fs left)",
                mData.numDisconnects, mData.avgDisconnectTime, mData.disconnectTimeLeft));
        tvServerTime.setText(String.format(Locale.getDefault(), "Time: %.5fs",
                mData.serverTime));
    }

    public static class SyncOverlayData {
        private String serverIp;
        private int sleepInterval;
        private double avgTickRate;
        private double lastTickRate;
        private double avgRoundTrip;
        private double lastRoundTrip;
        private int totalGameDataSent;
        private int totalMessagesSent;
        private int numDisconnects;
        private double avgDisconnectTime;
        private double disconnectTimeLeft;
        private double serverTime;

        /**
         * Shared object that create() fills and returns. It is kept across clearInstance, so every
         * snapshot after the first is this same object updated in place.
         */
        private static SyncOverlayData mInstance;

        private SyncOverlayData() {
            serverIp = "N/A";
        }

        private SyncOverlayData(Builder builder) {
            this.serverIp = builder.serverIp;
            this.sleepInterval = builder.sleepInterval;
            this.avgTickRate = builder.avgTickRate;
            this.lastTickRate = builder.lastTickRate;
            this.avgRoundTrip = builder.avgRoundTrip;
            this.lastRoundTrip = builder.lastRoundTrip;
            this.totalGameDataSent = builder.totalGameDataSent;
            this.totalMessagesSent = builder.totalMessagesSent;
            this.numDisconnects = builder.numDisconnects;
            this.avgDisconnectTime = builder.avgDisconnectTime;
            this.disconnectTimeLeft = builder.disconnectTimeLeft;
            this.serverTime = builder.serverTime;
        }

        /**
         * Copies into the shared mInstance rather than into this object; create() calls it on that
         * instance, so the two are the same.
         */
        private void updateInstance(Builder builder) {
            mInstance.serverIp = builder.serverIp;
            mInstance.sleepInterval = builder.sleepInterval;
            mInstance.avgTickRate = builder.avgTickRate;
            mInstance.lastTickRate = builder.lastTickRate;
            mInstance.avgRoundTrip = builder.avgRoundTrip;
            mInstance.lastRoundTrip = builder.lastRoundTrip;
            mInstance.totalGameDataSent = builder.totalGameDataSent;
            mInstance.totalMessagesSent = builder.totalMessagesSent;
            mInstance.numDisconnects = builder.numDisconnects;
            mInstance.avgDisconnectTime = builder.avgDisconnectTime;
            mInstance.disconnectTimeLeft = builder.disconnectTimeLeft;
            mInstance.serverTime = builder.serverTime;
        }

        public static class Builder {
            private String serverIp = "N/A";
            private int sleepInterval;
            private double avgTickRate;
            private double lastTickRate;
            private double avgRoundTrip;
            private double lastRoundTrip;
            private int totalGameDataSent;
            private int totalMessagesSent;
            private int numDisconnects;
            private double avgDisconnectTime;
            private double disconnectTimeLeft;
            private double serverTime;

            private static Builder mBuilder;

            private Builder() {
            }

            /**
             * Resets every field of the one shared builder to its default. Fields a caller doesn't
             * set in this chain therefore show as "N/A" or zero rather than keeping the last
             * value, and a chain must end in create() before getInstance is called again.
             */
            public static Builder getInstance() {
                if (mBuilder == null) {
                    mBuilder = new Builder();
                }
                mBuilder.serverIp = "N/A";
                mBuilder.sleepInterval = 0;
                mBuilder.avgTickRate = 0.0;
                mBuilder.lastTickRate = 0.0;
                mBuilder.avgRoundTrip = 0.0;
                mBuilder.lastRoundTrip = 0.0;
                mBuilder.totalGameDataSent = 0;
                mBuilder.totalMessagesSent = 0;
                mBuilder.numDisconnects = 0;
                mBuilder.avgDisconnectTime = 0.0;
                mBuilder.disconnectTimeLeft = 0.0;
                mBuilder.serverTime = 0.0;

                return mBuilder;
            }

            public Builder serverIp(String serverIpAddress) {
                this.serverIp = serverIpAddress;
                return this;
            }

            public Builder sleepInterval(int sleepDiff) {
                this.sleepInterval = sleepDiff;
                return this;
            }

            /**
             * Folds a sample into the running mean of the shown data: new mean = (old mean × count
             * + sample) / (count + 1). For example, a mean of 10 over 2 samples and a sample of 16
             * give (20 + 16) / 3 = 12, and the counter moves to 3. Call this before create(),
             * because create() can overwrite the data it reads.
             */
            public Builder lastTickRate(int tickRate) {
                // With no view, nothing is averaged and both tick fields keep their default of
                // zero.
                if (mData == null) {
                    return this;
                }
                // A zero or negative sample is skipped: the previous mean and last value are
                // carried over, and the counter doesn't move.
                if (tickRate <= 0) {
                    this.avgTickRate = mData.avgTickRate;
                    this.lastTickRate = mData.lastTickRate;
                    return this;
                }
                this.lastTickRate = tickRate;
                // A zero mean means no sample has been folded in yet, so the first positive sample
                // becomes the mean.
                if (mData.avgTickRate == 0.0) {
                    this.avgTickRate = tickRate;
                } else {
                    this.avgTickRate = ((mData.avgTickRate * mTickRateUpdateCount) + tickRate)
                            / (mTickRateUpdateCount + 1);
                }
                mTickRateUpdateCount++;
                return this;
            }

            /**
             * Uses the same averaging as lastTickRate, with its own counter.
             */
            public Builder lastRoundTrip(int roundTrip) {
                if (mData == null) {
                    return this;
                }
                if (roundTrip <= 0) {
                    this.avgRoundTrip = mData.avgRoundTrip;
                    this.lastRoundTrip = mData.lastRoundTrip;
                    return this;
                }
                this.lastRoundTrip = roundTrip;
                if (mData.avgRoundTrip == 0.0) {
                    this.avgRoundTrip = roundTrip;
                } else {
                    this.avgRoundTrip = ((mData.avgRoundTrip * mRoundTripUpdateCount) + roundTrip)
                            / (mRoundTripUpdateCount + 1);
                }
                mRoundTripUpdateCount++;
                return this;
            }

            public Builder totalGameDataSent(int numBytes) {
                this.totalGameDataSent = numBytes;
                return this;
            }

            public Builder totalMessagesSent(int numMessages) {
                this.totalMessagesSent = numMessages;
                return this;
            }

            public Builder numDisconnects(int numDisconnects) {
                this.numDisconnects = numDisconnects;
                return this;
            }

            public Builder avgDisconnectTime(double avgTime) {
                this.avgDisconnectTime = avgTime;
                return this;
            }

            public Builder disconnectTimeLeft(double timeLeft) {
                this.disconnectTimeLeft = timeLeft;
                return this;
            }

            public Builder serverTime(double time) {
                this.serverTime = time;
                return this;
            }

            /**
             * After the first call, every snapshot is the same object, so anyone holding an
             * earlier snapshot sees it change.
             */
            public SyncOverlayData create() {
                if (mInstance == null) {
                    mInstance = new SyncOverlayData(this);
                } else {
                    mInstance.updateInstance(this);
                }

                return mInstance;
            }
        }
    }
}
