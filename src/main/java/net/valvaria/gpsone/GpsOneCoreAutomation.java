/*
 * Runs a series of GNSS sessions automatically inside a service and records each result in a CSV
 * report. start() reads the settings, opens the report and starts the first session either at once
 * or after a random delay. startSession() asks the service through IEventListener to clear aiding
 * data, starts GNSS and arms a no-fix timeout. The service then feeds TTFF values, locations and
 * satellite status into the update() methods; updateFirstFix() acts once all three first-fix
 * values of a session are present. increment() counts fixes, ends sessions and schedules the next
 * one until finalizeReport() and release() close the run; timer tasks never touch state directly
 * but post to mHandler.
 */
package net.valvaria.gpsone;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

class GpsOneCoreAutomation {

    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "CoreAutomation: ";

    /**
     * Length of one broadcast frame. In random-delay mode each session starts at a random second
     * within a frame of this length, counted from mTimeFirstFrame, so start delays range from 0 to
     * 29 s.
     */
    private static final int FRAME_LENGTH_IN_MS = 30000;

    /**
     * Values returned by getSessionType(); startSession() maps each one to the aiding data it asks
     * the service to clear.
     */
    private static final int SESSION_TYPE_COLD_START = 0;
    private static final int SESSION_TYPE_WARM_START = 1;
    private static final int SESSION_TYPE_HOT_START = 2;
    private static final int SESSION_TYPE_CUSTOM_START = 3;

    private final Context mContext;
    private final IEventListener mServiceCallback;
    private final GpsOnePreferences mGpsOnePreferences;
    private final GpsOneDisplayAutomation mGpsOneDisplayAutomation;

    private final LocationManager mLocationManager;
    /**
     * Partial wake lock held from start() to release() so the CPU keeps running the timers while
     * the screen is off; it stays null when no PowerManager is available.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Latest satellite status received during a run; updateReport() reads its used/viewed count
     * and average C/No for each row.
     */
    private GpsOneGnssStatus mGnssStatus;

    /**
     * Bound to the constructing thread's looper; timer tasks post through it so sessions start and
     * time out on that thread rather than on the Timer threads.
     */
    private final Handler mHandler;
    /**
     * One-shot timers: a cancelled Timer cannot schedule again, so every reschedule cancels and
     * replaces the instance.
     */
    private Timer mTimerWakeup;
    private Timer mTimerTimeout;

    /**
     * Run settings copied from preferences at start() so edits made during a run don't affect it;
     * mMinTime is in ms and grows by mTimeIntervalIncrement seconds per session.
     */
    private long mMinTime;
    private float mMinDistance;
    private int mSessionType;
    private int mNumberOfSessions;
    private int mNumberOfFixesBySession;
    private int mNoFixTimeout;
    private int mTimeToNextSession;
    private int mTimeIntervalIncrement;

    /**
     * Reference position for the distance of each fix; a latitude or longitude of exactly 0 turns
     * the distance off, which then reads 0 in report rows and -1 on the display.
     */
    private Location mReferenceLocation;
    private double mLatitudeReference;
    private double mLongitudeReference;
    private int mCoordinateFormat;

    /**
     * Selects between run mode and free mode in the update() methods, and blocks report load and
     * save while true.
     */
    private boolean mIsAutomationStarted;

    /**
     * mSessionCounter counts finished sessions, so it is the 0-based index of the current one;
     * mValidSessionCounter counts sessions with a first fix; mFixCounter counts fixes in the
     * current session; mTimeFirstFrame anchors the frame grid in elapsed-realtime ms.
     */
    private int mSessionCounter;
    private int mValidSessionCounter;
    private int mFixCounter;
    private long mTimeFirstFrame;
    private Random mRandom;
    /**
     * Random start delay in seconds, 0 to 29, drawn anew for each session in random-delay mode and
     * written in the Delay column.
     */
    private int mStartDelay;

    /**
     * First-fix state of the current session. updateFirstFix() acts only when status, TTFF and
     * location are all non-null, and EVENT_GNSS_STARTED clears them; mTtff is boxed so null means
     * not yet received.
     */
    private GpsOneGnssStatus mFirstGnssStatusUsedInFix;
    private Location mFirstLocation;
    private Integer mTtff;
    private float mHe;
    /**
     * Per-run values kept sorted by updateStatistics(), so index 0 holds the minimum and the last
     * index the maximum; the percentile fields are read from them.
     */
    private List<Integer> mListTtff;
    private List<Float> mListHe;
    private int mTtff50;
    private int mTtff67;
    private int mTtff95;
    private float mHe50;
    private float mHe67;
    private float mHe95;

    /**
     * The report stays set after a run so saveReport() can copy it; mWriter is null whenever no
     * report is open, and every write checks that first.
     */
    private String mReportDate;
    private File mReport;
    private FileWriter mWriter;

    public GpsOneCoreAutomation(Service context, GpsOnePreferences gpsOnePreferences) {
        mContext = context;

        // The service must implement IEventListener; the rethrow names the object that does not.
        try {
            mServiceCallback = (IEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnEventListener");
        }

        mGpsOneDisplayAutomation = new GpsOneDisplayAutomation(context);
        mGpsOnePreferences = gpsOnePreferences;

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GpsOne:Wakelock");
        }

        mHandler = new Handler();
        mTimerWakeup = new Timer();
        mTimerTimeout = new Timer();

        // Defaults that start() replaces from preferences before any session runs.
        mMinTime = 0;
        mMinDistance = 0;
        mSessionType = SESSION_TYPE_COLD_START;
        mNumberOfSessions = 1;
        mNumberOfFixesBySession = 1;
        mNoFixTimeout = 0;
        mTimeToNextSession = 0;
        mTimeIntervalIncrement = 0;

        mReferenceLocation = new Location(LocationManager.GPS_PROVIDER);
        mLatitudeReference = 0.0;
        mLongitudeReference = 0.0;
        mCoordinateFormat = 0;

        mIsAutomationStarted = false;

        mSessionCounter = 0;
        mValidSessionCounter = 0;
        mFixCounter = 0;
        mTimeFirstFrame = 0;
        mRandom = new Random();
        // Gives a start delay of 0 to 29 s before any run; start() draws a fresh one.
        mStartDelay = mRandom.nextInt(FRAME_LENGTH_IN_MS / 1000);

        mFirstGnssStatusUsedInFix = null;
        mFirstLocation = null;
        mTtff = 0;
        mHe = 0.0f;
        mListTtff = new ArrayList<>();
        mListHe = new ArrayList<>();
        mTtff50 = 0;
        mTtff67 = 0;
        mTtff95 = 0;
        mHe50 = 0.0f;
        mHe67 = 0.0f;
        mHe95 = 0.0f;

        mReportDate = null;
        mReport = null;
        mWriter = null;
    }

    /**
     * Shows a toast and returns false when the device has no GPS provider; both start() and stop()
     * are gated on it.
     */
    private boolean checkGnssProviderAvailability() {
        boolean available = mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
        if (!available) {
            GpsOneUtils.showToast(mContext, R.string.toast_gnss_provider_unsupported);
        }

        return available;
    }

    /**
     * Checks the fine-location permission and shows a toast when it is missing.
     */
    private boolean checkPermission() {
        boolean granted = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            GpsOneUtils.showToast(mContext, R.string.toast_missing_permission_location);
        }

        return granted;
    }

    /**
     * Writes log.csv in the app's external directory, replacing any earlier report, and records
     * the run's start time in mReportDate. The header lists 20 columns, which loadReport() reads
     * by index. On failure mWriter stays null, so rows and the summary are skipped while the run
     * itself goes on.
     */
    private void createReport() {
        mReportDate = DateFormat.format("yyyy-MM-dd-kk.mm.ss", System.currentTimeMillis()).toString();

        File reportDirectory = GpsOneUtils.getAppDirExtern(mContext);
        mReport = new File(reportDirectory, "log.csv");

        try {
            mWriter = new FileWriter(mReport);

            mWriter.append("[Valid];[Timestamp];[Date];[Time];" +
                    "[Session #];[Fix #];[Delay];[TTFF];" +
                    "[Latitude];[Longitude];[Altitude];[Accuracy];[Speed];[Bearing];" +
                    "[Sv U/V];[Sv C/No Avg];[True Latitude];[True Longitude];[HE];[Accuracy - HE]\n");
            mWriter.flush();
        } catch (IOException e) {
            Log.e(TAG, LOG_PREFIX + "Error creating " + mReport, e);
            mWriter = null;
        }
    }

    /**
     * Appends the 15-line summary, led by an empty line, only when at least one session got a fix,
     * then closes the writer; setting it to null makes a later call do nothing.
     */
    private void finalizeReport() {
        if (mWriter != null) {
            String msg = "";
            if(mValidSessionCounter != 0) {
                int ttffSum = 0;
                float heAvg = 0.0f;
                // Each valid session adds one value to each list through updateFirstFix(), and a
                // timeout adds none, so both lists hold mValidSessionCounter entries.
                for (int i = 0; i < mValidSessionCounter; i++) {
                    ttffSum += mListTtff.get(i);
                    heAvg += mListHe.get(i);
                }
                // Example: TTFFs of 1000 and 2001 ms give 3001 / 2 = 1500.5, rounded to 1501.
                int ttffAvg = Math.round((float) ttffSum / mValidSessionCounter);
                heAvg = heAvg /mValidSessionCounter;

                int numberOfSession = mSessionCounter == 0 ? 1 : mSessionCounter; // Case of an automation with a progress at 0 %
                // Yield is valid sessions over attempts: 3 valid of 4 gives 75.0.
                float yield = 100.0f * mValidSessionCounter / numberOfSession;
                // Min and max come from index 0 and index mValidSessionCounter - 1 of the sorted
                // lists.
                msg = "\n" +
                        "[Attempts];" + mSessionCounter + "\n" +
                        "[Valids];" + mValidSessionCounter + "\n" +
                        "[Yield (%)];" + GpsOneUtils.convertToOneDecimalDigit(yield) + "\n" +
                        "[TTFF (ms) Min];" + mListTtff.get(0) + "\n" +
                        "[TTFF (ms) Max];" + mListTtff.get(mValidSessionCounter - 1) + "\n" +
                        "[TTFF (ms) Average];" + ttffAvg + "\n" +
                        "[TTFF (ms) 50 %];" + mTtff50 + "\n" +
                        "[TTFF (ms) 67 %];" + mTtff67 + "\n" +
                        "[TTFF (ms) 95 %];" + mTtff95 + "\n" +
                        "[HE (m) Min];" + GpsOneUtils.convertToOneDecimalDigit(mListHe.get(0)) + "\n" +
                        "[HE (m) Max];" + GpsOneUtils.convertToOneDecimalDigit(mListHe.get(mValidSessionCounter - 1)) + "\n" +
                        "[HE (m) Average];" + GpsOneUtils.convertToOneDecimalDigit(heAvg) + "\n" +
                        "[HE (m) 50 %];" + GpsOneUtils.convertToOneDecimalDigit(mHe50) + "\n" +
                        "[HE (m) 67 %];" + GpsOneUtils.convertToOneDecimalDigit(mHe67) + "\n" +
                        "[HE (m) 95 %];" + GpsOneUtils.convertToOneDecimalDigit(mHe95) + "\n";
            }

            boolean error = false;
            try {
                mWriter.append(msg);
                mWriter.flush();
                mWriter.close();
            } catch (IOException e) {
                error = true;
            }

            // The log message separates a run without a summary from one whose summary failed to
            // write.
            if (error) {
                Log.e(TAG, msg.equals("") ? LOG_PREFIX + "Error closing file" : LOG_PREFIX + "Error finalizing file");
            }
            mWriter = null;
        }
    }

    /**
     * Counts one fix. When the session's fix count is reached it stops GNSS and advances the
     * session counter; after the last session it closes the report and releases, otherwise it
     * schedules startSession().
     */
    private void increment() {
        ++mFixCounter;
        mGpsOneDisplayAutomation.updateFixNo(mFixCounter + "/" + mNumberOfFixesBySession);

        if (mFixCounter >= mNumberOfFixesBySession) {
            mFixCounter = 0;
            mServiceCallback.onAutomationStopGnss();
            ++mSessionCounter;

            if (mSessionCounter >= mNumberOfSessions) {
                mGpsOneDisplayAutomation.updateState(GpsOneDisplayAutomation.AUTOMATION_STATE_STOPPED);
                finalizeReport();
                release();
            } else {
                // Lengthens the GNSS minimum interval per session: an increment of 5 s turns 1000
                // ms into 6000, then 11000 ms.
                if(mTimeIntervalIncrement != 0) {
                    mMinTime = mMinTime + (mTimeIntervalIncrement * 1000);
                }

                int delayInSeconds;
                long delayInMs;

                // A positive interval gives a fixed pause; otherwise the next start is a random
                // second within a 30 s frame of the grid that begins at mTimeFirstFrame.
                if(mTimeToNextSession > 0) {
                    delayInSeconds = mTimeToNextSession;
                    delayInMs = delayInSeconds * 1000;
                } else {
                    // Example: first frame at 100000, now 175000, so two frames have passed and
                    // the current frame began at 160000. With a delay of 10 s, 175000 >= 169000,
                    // so the target moves to the next frame and the wait is 190000 + 10000 -
                    // 175000 = 25000 ms. The one-second margin also pushes a start that is one
                    // second or less away.
                    long currentTime = SystemClock.elapsedRealtime();
                    long numberOfPreviousBroadcast = (currentTime - mTimeFirstFrame) / FRAME_LENGTH_IN_MS;
                    long sessionStartTime = mTimeFirstFrame + numberOfPreviousBroadcast * FRAME_LENGTH_IN_MS;
                    mStartDelay = mRandom.nextInt(FRAME_LENGTH_IN_MS / 1000);
                    if (currentTime >= sessionStartTime + (mStartDelay - 1) * 1000) {
                        sessionStartTime = sessionStartTime + FRAME_LENGTH_IN_MS;
                    }
                    Log.i(TAG, LOG_PREFIX + "mStartDelay = " + mStartDelay);

                    delayInMs = sessionStartTime + mStartDelay * 1000 - currentTime;
                    // Adding 500 before the integer division rounds to the nearest second for the
                    // countdown display.
                    delayInSeconds = (int) (delayInMs + 500) / 1000;
                }

                // Cancel and replace, since a cancelled Timer cannot take new tasks.
                mTimerWakeup.cancel();
                mTimerWakeup.purge();

                mTimerWakeup = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Posting moves the session start from the Timer thread onto mHandler's
                        // thread.
                        mHandler.post(() -> startSession());
                    }
                };
                mTimerWakeup.schedule(task, delayInMs);

                mGpsOneDisplayAutomation.startDelayTimer(delayInSeconds);
            }
        }
    }

    private boolean isGnssProviderEnabled() {
        boolean enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            GpsOneUtils.showToast(mContext, R.string.toast_gnss_provider_disabled);
        }

        return enabled;
    }

    private void release() {
        mGpsOneDisplayAutomation.updateStartStopButton(false, true);
        mServiceCallback.onAutomationStop();
        mIsAutomationStarted = false;

        // A stop() after the run has completed reaches here a second time: the lock is then
        // already free.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Clears aiding data by session type: warm clears ephemeris, custom uses the bundle from
     * preferences, cold clears all, and hot clears nothing. The display update, GNSS start and
     * timeout are posted to the handler, so they run after this call returns.
     */
    private void startSession() {
        Bundle extras;
        switch (mSessionType) {
            case SESSION_TYPE_WARM_START:
                extras = new Bundle();
                extras.putBoolean("ephemeris", true);
                mServiceCallback.onAutomationClearAGps(extras);
                break;
            case SESSION_TYPE_CUSTOM_START:
                extras = mGpsOnePreferences.getDeleteAidingData();
                mServiceCallback.onAutomationClearAGps(extras);
                break;
            case SESSION_TYPE_HOT_START:
                break;
            case SESSION_TYPE_COLD_START:
                extras = new Bundle();
                extras.putBoolean("all", true);
                mServiceCallback.onAutomationClearAGps(extras);
                break;
        }

        mHandler.post(() -> {
            // The displayed session number is 1-based because the counter only advances when a
            // session ends.
            mGpsOneDisplayAutomation.updateSessionNo((mSessionCounter + 1) + "/" + mNumberOfSessions);
            mGpsOneDisplayAutomation.updateFixNo("0/" + mNumberOfFixesBySession);
            mServiceCallback.onAutomationStartGnss(mMinTime, mMinDistance);

            // Arms the no-fix timeout. update(Location) cancels it at the session's first fix;
            // otherwise noLocationUpdate() ends the session after mNoFixTimeout seconds.
            mTimerTimeout.cancel();
            mTimerTimeout.purge();

            mTimerTimeout = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(() -> noLocationUpdate());
                }
            };
            mTimerTimeout.schedule(task, mNoFixTimeout * 1000);
        });
    }

    /**
     * Ends a session without a fix. It refreshes the yield with no new values and writes an
     * invalid "0;" row. It then sets the fix counter to the last fix, so increment() closes the
     * session whatever the number of fixes per session.
     */
    private void noLocationUpdate() {
        updateStatistics(null, null);
        updateReportNull();
        mFixCounter = mNumberOfFixesBySession - 1;
        increment();
    }

    /**
     * Runs each time one of TTFF, first location or first used-in-fix status arrives, and acts
     * once all three are present, in any order. In a run it counts the session as valid, updates
     * the statistics, charts and report, then increments; outside a run it only shows the fix
     * against the reference from preferences.
     */
    private void updateFirstFix() {
        if (mFirstGnssStatusUsedInFix != null && mTtff != null && mFirstLocation != null) {
            mGpsOneDisplayAutomation.updateFirstFix(mFirstGnssStatusUsedInFix, mTtff);

            if (mIsAutomationStarted) {
                mGpsOneDisplayAutomation.updateFirstFix(mFirstLocation, mReferenceLocation, mCoordinateFormat);
                ++mValidSessionCounter;
                updateStatistics(mTtff, mHe);

                // A time to next session of 0 means random-delay mode, where the chart plots
                // against the start delay instead of the session number.
                boolean isD2SP = mTimeToNextSession == 0;
                int startDelayOrSessionNo = isD2SP ? mStartDelay : mSessionCounter;
                mGpsOneDisplayAutomation.updateScatterChart(isD2SP, startDelayOrSessionNo, mTtff, mHe);
                mGpsOneDisplayAutomation.updateCepChart(mFirstLocation);

                updateReport(mFirstLocation);
                increment();
            } else {
                mGpsOneDisplayAutomation.updateFirstFix(mFirstLocation,
                        mGpsOnePreferences.getReferenceLocation(),
                        mGpsOnePreferences.getCoordinateFormat());
            }
        }
    }

    /**
     * Writes one valid row per fix, in the column order of the header from createReport(). Values
     * the location lacks are written as 0, and later fixes of a session repeat the session's TTFF.
     */
    private void updateReport(Location location) {
        if (mWriter != null) {
            long ts = location.getTime();
            String date = DateFormat.format("yyyy-MM-dd", location.getTime()).toString();
            String time = DateFormat.format("kk:mm:ss", location.getTime()).toString();

            int sessionNo = mSessionCounter + 1;
            int fixNo = mFixCounter + 1;
            int delay = mTimeToNextSession == 0 ? mStartDelay : 0;

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double altitude = location.hasAltitude() ? location.getAltitude() : 0.0;
            float accuracy = location.hasAccuracy() ? location.getAccuracy() : 0.0f;
            float speed = location.hasSpeed() ? location.getSpeed() : 0.0f;
            float bearing = location.hasBearing() ? location.getBearing() : 0.0f;

            String valid = "1";
            String svUsedVsViewed = mGnssStatus.getSvUsedVsViewed();
            String averageCno = GpsOneUtils.convertToOneDecimalDigit(mGnssStatus.getSvUsedCnoAverage());
            // Accuracy minus distance is 0 when distance is turned off.
            float accuracyMinusHe = (mLatitudeReference == 0 || mLongitudeReference == 0) ? 0 : accuracy - mHe;

            String msg = valid + ";" + ts + ";" + date + ";" + time + ";" +
                    sessionNo + ";" + fixNo + ";" + delay + ";" + mTtff + ";" +
                    latitude + ";" + longitude + ";" + altitude + ";" + accuracy + ";" + speed + ";" + bearing + ";" +
                    svUsedVsViewed + ";" + averageCno + ";" + mLatitudeReference + ";" + mLongitudeReference + ";" + mHe + ";" + accuracyMinusHe + "\n";

            try {
                mWriter.append(msg);
                mWriter.flush();
            } catch (IOException e) {
                Log.e(TAG, LOG_PREFIX + "Error writing file", e);
            }
        }
    }

    /**
     * A single 0 field marks a session that timed out; loadReport() skips such rows.
     */
    private void updateReportNull() {
        if (mWriter != null) {
            try {
                mWriter.append("0;\n");
                mWriter.flush();
            } catch (IOException e) {
                Log.e(TAG, LOG_PREFIX + "Error writing file", e);
            }
        }
    }

    /**
     * Adds the given values, re-sorts, and reads percentiles at rounded indexes into the first
     * mValidSessionCounter entries. Example: 5 valid sessions give indexes round(2.0) = 2,
     * round(2.68) = 3 and round(3.8) = 4. Empty lists skip the lookup, and when distance is off
     * the display gets -1.
     */
    private void updateStatistics(Integer ttff, Float he) {
        if(ttff != null) {
            mListTtff.add(ttff);
        }
        if(he != null) {
            mListHe.add(he);
        }

        Collections.sort(mListTtff);
        Collections.sort(mListHe);
        float valids = mValidSessionCounter - 1;
        int percentile50 = Math.round(0.50f * valids);
        int percentile67 = Math.round(0.67f * valids);
        int percentile95 = Math.round(0.95f * valids);

        if (!mListTtff.isEmpty()) {
            mTtff50 = mListTtff.get(percentile50);
            mTtff67 = mListTtff.get(percentile67);
            mTtff95 = mListTtff.get(percentile95);
        }
        float he50;
        float he67;
        float he95;
        if (!mListHe.isEmpty() && mLatitudeReference != 0.0 && mLongitudeReference != 0.0) {
            he50 = mHe50 = mListHe.get(percentile50);
            he67 = mHe67 = mListHe.get(percentile67);
            he95 = mHe95 = mListHe.get(percentile95);
        } else {
            he50 = -1.0f;
            he67 = -1.0f;
            he95 = -1.0f;
        }

        // The current session is counted before increment() adds it: 2 valid sessions during the
        // third gives 66.7.
        float yield = 100.0f * (mValidSessionCounter) / (mSessionCounter + 1);
        mGpsOneDisplayAutomation.updateStatistics(yield, mTtff50, mTtff67, mTtff95, he50, he67, he95);
    }

    /**
     * Tears down the display, then stops a run still in progress so its report is finished and the
     * wake lock freed.
     */
    public void destroy() {
        mGpsOneDisplayAutomation.destroy();

        if (mIsAutomationStarted) {
            stop();
        }
    }

    public String getReportDate() {
        return mReportDate;
    }

    /**
     * GNSS start clears the first-fix state, so a new session or a manual start waits for fresh
     * values. Outside a run, both events refresh the start/stop button.
     */
    public void handleEvent(GpsOneEvent event, Bundle extras) {
        switch (event) {
            case EVENT_GNSS_STARTED:
                mFirstGnssStatusUsedInFix = null;
                mFirstLocation = null;
                mTtff = null;

                if (!mIsAutomationStarted) {
                    mGpsOneDisplayAutomation.updateStartStopButton(false, false);
                }
                break;
            case EVENT_GNSS_STOPPED:
                if (!mIsAutomationStarted) {
                    mGpsOneDisplayAutomation.updateStartStopButton(false, true);
                }
                break;
        }
    }

    /**
     * Reads a saved report twice: first to count its lines, then to parse the session rows and the
     * summary into the statistics and both charts.
     */
    public void loadReport(Uri uri) {
        if (mIsAutomationStarted) {
            GpsOneUtils.showToast(mContext, R.string.toast_automation_still_in_progress);
        } else {
            // 1st step: read file to find the number of lines
            BufferedReader buffreader = null;
            try {
                InputStream inputStream = mContext.getContentResolver().openInputStream(uri);
                InputStreamReader inputreader;
                String line;

                if (inputStream != null) {
                    inputreader = new InputStreamReader(inputStream);
                    buffreader = new BufferedReader(inputreader);
                    int nbOfLines = 0;
                    while ((line = buffreader.readLine()) != null) {
                        ++nbOfLines;
                    }
                    buffreader.close();

                    // A report with a summary has 17 non-data lines: the header, the empty line
                    // opened by the summary's leading "\n", and the 15 summary rows. More than 17
                    // lines means at least one session row exists. A run with no valid session
                    // writes no summary.
                    if(nbOfLines > 17) {
                        // 2nd step: retrieve data
                        inputStream = mContext.getContentResolver().openInputStream(uri);
                        if (inputStream != null) {
                            inputreader = new InputStreamReader(inputStream);
                            buffreader = new BufferedReader(inputreader);
                            line = buffreader.readLine();

                            boolean d2sp = false;
                            ArrayList<Integer> startDelays = new ArrayList<>();
                            ArrayList<Integer> timeToFirstFix = new ArrayList<>();
                            ArrayList<Float> horizontalErrors = new ArrayList<>();
                            ArrayList<Location> locations = new ArrayList<>();
                            // Data rows sit between the header and the 17 summary lines; fields 6,
                            // 7, 8, 9 and 18 hold delay, TTFF, latitude, longitude and HE. Any
                            // nonzero delay marks the run as random-delay mode.
                            for(int i=0; i<nbOfLines-17; ++i) {
                                line = buffreader.readLine();
                                String[] tokens = line.split(";");

                                if (!tokens[0].equals("0")) {
                                    int delay = Integer.parseInt(tokens[6]);
                                    if(delay != 0) {
                                        d2sp = true;
                                    }
                                    startDelays.add(delay);
                                    timeToFirstFix.add(Integer.valueOf(tokens[7]));
                                    horizontalErrors.add(Float.valueOf(tokens[18]));
                                    Location location = new Location("dummyProvider");
                                    location.setLatitude(Double.parseDouble(tokens[8]));
                                    location.setLongitude(Double.parseDouble(tokens[9]));
                                    locations.add(location);
                                }
                            }

                            // Skips the empty line, Attempts and Valids to reach Yield.
                            buffreader.readLine();
                            buffreader.readLine();
                            buffreader.readLine();

                            line = buffreader.readLine();
                            String[] tokens = line.split(";");
                            float yield = Float.parseFloat(tokens[1]);

                            // Skips the TTFF min, max and average rows.
                            buffreader.readLine();
                            buffreader.readLine();
                            buffreader.readLine();

                            line = buffreader.readLine();
                            tokens = line.split(";");
                            int ttff50 = Integer.parseInt(tokens[1]);
                            line = buffreader.readLine();
                            tokens = line.split(";");
                            int ttff67 = Integer.parseInt(tokens[1]);
                            line = buffreader.readLine();
                            tokens = line.split(";");
                            int ttff95 = Integer.parseInt(tokens[1]);

                            // Skips the HE min, max and average rows.
                            buffreader.readLine();
                            buffreader.readLine();
                            buffreader.readLine();

                            line = buffreader.readLine();
                            tokens = line.split(";");
                            float he50 = Float.parseFloat(tokens[1]);
                            line = buffreader.readLine();
                            tokens = line.split(";");
                            float he67 = Float.parseFloat(tokens[1]);
                            line = buffreader.readLine();
                            tokens = line.split(";");
                            float he95 = Float.parseFloat(tokens[1]);

                            buffreader.close();

                            mGpsOneDisplayAutomation.updateStatistics(yield, ttff50, ttff67, ttff95, he50, he67, he95);
                            mGpsOneDisplayAutomation.resetScatterChart();
                            mGpsOneDisplayAutomation.updateScatterChart(d2sp, startDelays, timeToFirstFix, horizontalErrors);
                            mGpsOneDisplayAutomation.resetCepChart();
                            mGpsOneDisplayAutomation.updateCepChart(locations);
                        }
                    }
                }
            } catch(IOException | RuntimeException e){
                // A report without its summary (no valid session) or a malformed one ends here,
                // as a read error does, and leaves the page as it was.
                Log.e(TAG, LOG_PREFIX + "Error accessing " + uri.getPath(), e);
            } finally {
                if (buffreader != null) {
                    try {
                        buffreader.close();
                    } catch (IOException e) {
                        Log.e(TAG, LOG_PREFIX + "Error closing " + uri.getPath(), e);
                    }
                }
            }
        }
    }

    public void registerDisplay(GpsOneDisplayAutomation.Client client, boolean optionsMenuVisible) {
        mGpsOneDisplayAutomation.register(client, optionsMenuVisible);
    }

    public void registerMap(GpsOneFragmentMap map) {
        mGpsOneDisplayAutomation.registerMap(map);
    }

    /**
     * Copies the finished report to the chosen URI and deletes the local file. Clearing mReport
     * and mReportDate makes a second save report nothing to save. A toast id of 0 means every
     * precondition passed.
     */
    public void saveReport(Uri uri) {
        if (mIsAutomationStarted) {
            GpsOneUtils.showToast(mContext, R.string.toast_automation_still_in_progress);
        } else {
            int toast = 0;
            if (mReport == null) {
                toast = R.string.toast_automation_nothing_to_save;
            } else {
                String target = uri.getPath();
                if (target == null) {
                    toast = R.string.toast_automation_report_destination_null;
                }
            }

            if (toast != 0) {
                GpsOneUtils.showLongToast(mContext, toast);
                return;
            }

            try {
                // If the copy throws, the local report and its fields are kept, so the save can be
                // tried again.
                GpsOneUtils.copy(mContext, mReport, uri);
                if(!mReport.delete()) {
                    Log.e(TAG, LOG_PREFIX + "cannot delete: " + mReport.getName());
                }

                GpsOneUtils.showLongToast(mContext, GpsOneUtils.append(mContext, R.string.toast_automation_saved_in,
                        uri.getPath()));

                mReportDate = null;
                mReport = null;
            } catch (IOException e) {
                Log.e(TAG, LOG_PREFIX + "saveReport exception: " + e.getMessage());
            }
        }
    }

    /**
     * Returns after a toast unless the permission, the GPS provider and its enabled state all
     * check out. The wake lock is taken without a timeout and freed in release().
     */
    @SuppressLint("WakelockTimeout")
    public void start() {
        if (checkPermission()) {
            if (checkGnssProviderAvailability()) {
                if (isGnssProviderEnabled()) {
                    if(mWakeLock != null) {
                        mWakeLock.acquire();
                    }

                    mIsAutomationStarted = true;
                    mServiceCallback.onAutomationStart();
                    mGpsOneDisplayAutomation.updateStartStopButton(true, true);

                    createReport();
                    // Settings are read once here and stay fixed for the whole run.
                    mMinTime = mGpsOnePreferences.getGnssMinTime();
                    mMinDistance = mGpsOnePreferences.getGnssMinDistance();
                    mSessionType = mGpsOnePreferences.getSessionType();
                    mNumberOfSessions = mGpsOnePreferences.getNumberOfSessions();
                    mNumberOfFixesBySession = mGpsOnePreferences.getNumberOfFixesBySession();
                    mNoFixTimeout = mGpsOnePreferences.getNoFixTimeout();
                    mTimeToNextSession = mGpsOnePreferences.getTimeToNextSession();
                    mTimeIntervalIncrement = mGpsOnePreferences.getTimeIntervalIncrement();

                    mReferenceLocation = new Location(mGpsOnePreferences.getReferenceLocation());
                    mLatitudeReference = mReferenceLocation.getLatitude();
                    mLongitudeReference = mReferenceLocation.getLongitude();
                    mCoordinateFormat = mGpsOnePreferences.getCoordinateFormat();

                    mSessionCounter = 0;
                    mValidSessionCounter = 0;
                    mFixCounter = 0;
                    // Anchors the 30 s frame grid that increment() uses for later sessions.
                    mTimeFirstFrame = SystemClock.elapsedRealtime();
                    mRandom = new Random();
                    mStartDelay = mRandom.nextInt(FRAME_LENGTH_IN_MS / 1000);
                    mHe = 0.0f;
                    mListTtff.clear();
                    mListHe.clear();
                    mTtff50 = 0;
                    mTtff67 = 0;
                    mTtff95 = 0;
                    mHe50 = 0.0f;
                    mHe67 = 0.0f;
                    mHe95 = 0.0f;

                    mGpsOneDisplayAutomation.updateState(GpsOneDisplayAutomation.AUTOMATION_STATE_STARTED);
                    mGpsOneDisplayAutomation.resetScatterChart();
                    mGpsOneDisplayAutomation.resetCepChart();

                    if(mTimeToNextSession > 0) { // No D2SP
                        startSession();
                    } else {
                        // Random-delay mode waits the first start delay measured from the start of
                        // the frame grid, as later sessions do.
                        Log.i(TAG, LOG_PREFIX + "mStartDelay = " + mStartDelay);
                        // Wait mStartDelay
                        mGpsOneDisplayAutomation.startDelayTimer(mStartDelay);

                        mTimerWakeup.cancel();
                        mTimerWakeup.purge();

                        mTimerWakeup = new Timer();
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                mHandler.post(() -> startSession());
                            }
                        };
                        // The long literal keeps the millisecond product in long arithmetic.
                        mTimerWakeup.schedule(task, mStartDelay * 1000L);
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the permission and provider checks pass. Both timers are cancelled
     * before GNSS stops so no pending start or timeout fires afterward; then the report is closed
     * and the run released.
     */
    public void stop() {
        if (checkPermission() && checkGnssProviderAvailability()) {
            mTimerWakeup.cancel();
            mTimerWakeup.purge();
            mTimerTimeout.cancel();
            mTimerTimeout.purge();

            mServiceCallback.onAutomationStopGnss();
            mGpsOneDisplayAutomation.updateState(GpsOneDisplayAutomation.AUTOMATION_STATE_STOPPED);
            mGpsOneDisplayAutomation.stopDelayTimer();
            finalizeReport();
            release();
        }
    }

    public void unregisterDisplay() {
        mGpsOneDisplayAutomation.unregister();
    }

    public void unregisterMap() {
        mGpsOneDisplayAutomation.unregisterMap();
    }

    /**
     * Takes a TTFF for the first fix of a session during a run, or the first one received outside
     * a run; later values are ignored.
     */
    public void update(int ttff) {
        if ((mIsAutomationStarted && mFixCounter == 0)
                || (!mIsAutomationStarted && mTtff == null)) {
            mTtff = ttff;
            updateFirstFix();
        }
    }

    /**
     * In a run, computes the distance to the reference, or 0 when that is off. A session's first
     * fix cancels the timeout and goes through updateFirstFix(), while later fixes are written and
     * counted right away. Outside a run only the first location is kept.
     */
    public void update(Location location) {
        if (mIsAutomationStarted) {
            mHe = (mLatitudeReference == 0 || mLongitudeReference == 0) ?
                    0 : location.distanceTo(mReferenceLocation);
            if (mFixCounter == 0) {
                mTimerTimeout.cancel();
                mTimerTimeout.purge();
            } else {
                updateReport(location);
                increment();
                return;
            }
        } else {
            if (mFirstLocation != null) {
                return;
            }
        }

        mFirstLocation = location;
        updateFirstFix();
    }

    /**
     * In a run every status is kept for the report rows; only the first status used in a fix,
     * before the session's first fix, is held for updateFirstFix().
     */
    public void update(GpsOneGnssStatus status) {
        if (mIsAutomationStarted) {
            mGnssStatus = status;

            if (mFixCounter != 0 || mFirstGnssStatusUsedInFix != null || !status.usedInFix()) {
                return;
            }
        } else {
            if (mFirstGnssStatusUsedInFix != null || !status.usedInFix()) {
                return;
            }
        }

        mFirstGnssStatusUsedInFix = status;
        updateFirstFix();
    }

    /**
     * Callbacks the hosting service implements: run start and stop, clearing aiding data from a
     * Bundle of flags, and GNSS start, with minimum time in ms and minimum distance, and GNSS
     * stop.
     */
    public interface IEventListener {
        void onAutomationStart();
        void onAutomationStop();
        void onAutomationClearAGps(Bundle extras);
        void onAutomationStartGnss(long minTime, float minDistance);
        void onAutomationStopGnss();
    }
}
