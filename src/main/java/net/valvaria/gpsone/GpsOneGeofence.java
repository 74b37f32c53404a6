package net.valvaria.gpsone;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Geofence container class. GpsOneGeofence model closely matches those of the geofence
 * library - but without specific geofence library dependencies.
 */
final class GpsOneGeofence implements Parcelable {

    /**
     * Expiration duration meaning that the geofence never expires.
     */
    public static final long NEVER_EXPIRE = -1;

    /**
     * Default maximum allowable delay (in milliseconds) in delivering
     * a geofence transition.
     */
    public static final int NOTIFICATION_RESPONSIVENESS_MS_DEFAULT = 1000;

    /**
     * Default loitering delay in milliseconds.
     */
    public static final int LOITERING_DELAY_MS_DEFAULT = 30000;

    /**
     * These flags determine the types of geofence transitions supported
     * by a geofence instance.
     */
    public static final int GEOFENCE_TRANSITION_ENTER = 1; // Used when a transition occurs into the area of the geofence.
    /**
     * Each flag is a separate bit, so a set of transitions is their bitwise OR. ENTER|EXIT|DWELL
     * is 7, the largest value the constructor accepts.
     */
    public static final int GEOFENCE_TRANSITION_EXIT = 2; // Used when a transition occurs out of the area of the geofence.
    public static final int GEOFENCE_TRANSITION_DWELL = 4; // Used when a transition occurs inside the area of the geofence which exceeds the loitering delay.

    // Strings used to read/write XML.
    private static final String XML_FILE_HEADER
            = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
    /**
     * readGeofences gets the root element name from this string by trimming it and dropping the
     * first and last characters. It must therefore stay in the form "<name>" plus surrounding
     * whitespace.
     */
    private static final String XML_GEOFENCES_TAG_START
            = "<geofences>\n";
    private static final String XML_GEOFENCE
            = "geofence";
    /**
     * These attribute names define the file format. Renaming one makes files written earlier lose
     * that attribute on reading.
     */
    private static final String XML_NAME
            = "name";
    private static final String XML_LATITUDE
            = "lat";
    private static final String XML_LONGITUDE
            = "lon";
    private static final String XML_RADIUS
            = "radius_meters";
    private static final String XML_TYPE
            = "type";
    private static final String XML_NOTIFICATION_RESPONSIVENESS
            = "notification_responsiveness_ms";
    private static final String XML_LOITERING_DELAY
            = "loitering_delay_ms";
    private static final String XML_EXPIRATION_DURATION
            = "expiration_duration_ms";
    private static final String XML_GEOFENCES_TAG_END
            = "</geofences>\n";

    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "Geofence: ";

    // Instance variables.
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final long mExpirationDuration;
    private final String mRequestId;
    private final int mTransitionTypes;
    private final int mLoiteringDelayMs;
    private final int mNotificationResponsivenessMs;

    /**
     * GpsOneGeofence constructor - used to create new geofences.
     *
     * @param requestId The Geofence's request ID
     * @param latitude Latitude of the Geofence's center. The latitude
     * must be in the range [-90;90].
     * @param longitude Longitude of the Geofence's center. The longitude
     * must be in the range [-180;180].
     * @param radius Radius of the geofence circle. Radius must be > 0.
     * @param transitions Types of Geofence transition. Value of transition
     * should be >= 0 and <= GEOFENCE_TRANSITION_ENTER|GEOFENCE_TRANSITION_EXIT|GEOFENCE_TRANSITION_DWELL
     * @param expirationDuration Geofence expiration duration in milliseconds.
     * Values below NEVER_EXPIRE are stored as NEVER_EXPIRE.
     * @param loiteringDelayMs Specifies the delay in milliseconds that
     * must occur between a DWELL event and when the Geofence Provider would like a
     * notification.  Must be >= 0.
     * @param notificationResponsivenessMs The maximum allowable delay (in milliseconds) in
     * delivering a geofence transition.  Must be >= 0.
     */
    public GpsOneGeofence(String requestId,
                          double latitude,
                          double longitude,
                          float radius,
                          int transitions,
                          long expirationDuration,
                          int loiteringDelayMs,
                          int notificationResponsivenessMs)
    {
        // Check the latitude, longitude, and radius.
        if ((latitude < -90.0d) || (latitude > 90.0d)) {
            throw new IllegalArgumentException(
                    "Invalid geofence. Latitude must be in this range: [-90;90]");
        }

        if ((longitude < -180.0d) || (longitude > 180.0d)) {
            throw new IllegalArgumentException(
                    "Invalid geofence. Longitude must be in this range: [-180;180]");
        }

        if (radius <= 0.0f) {
            throw new IllegalArgumentException(
                    "Invalid geofence. Radius must be > 0");
        }

        // Check the transition types.
        if ((transitions < 0)
                || (transitions > (GEOFENCE_TRANSITION_ENTER
                | GEOFENCE_TRANSITION_EXIT
                | GEOFENCE_TRANSITION_DWELL))) {
            // This is a range check, not a bit check. Any value from 0 to 7 passes, including 0,
            // because the three flags fill the low three bits.
            throw new IllegalArgumentException("Invalid geofence Transition Types");
        }

        // Only values below -1 are clamped, so -5 becomes -1. A value of 0 is kept and does not
        // mean never expire.
        if (expirationDuration < NEVER_EXPIRE) {
            // Clamp to NEVER_EXPIRE.
            expirationDuration = NEVER_EXPIRE;
        }

        if (loiteringDelayMs < 0) {
            throw new IllegalArgumentException(
                    "Invalid geofence. Loitering Delay must be >= 0");
        }
        if (notificationResponsivenessMs < 0) {
            throw new IllegalArgumentException(
                    "Invalid geofence. Notification Responsiveness must be >= 0");
        }

        // Set the instance fields.
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mTransitionTypes = transitions;
        mExpirationDuration = expirationDuration;
        mLoiteringDelayMs = loiteringDelayMs;
        mNotificationResponsivenessMs = notificationResponsivenessMs;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so both must change
     * together. Going through the constructor also applies every range check again.
     */
    public static final Parcelable.Creator<GpsOneGeofence> CREATOR = new Parcelable.Creator<GpsOneGeofence>() {
        @Override
        public GpsOneGeofence createFromParcel(Parcel parcel) {
            return new GpsOneGeofence(
                    parcel.readString(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readFloat(),
                    parcel.readInt(),
                    parcel.readLong(),
                    parcel.readInt(),
                    parcel.readInt());
        }

        @Override
        public GpsOneGeofence[] newArray(int size) {
            return new GpsOneGeofence[size];
        }
    };

    /**
     * Expects the parser on the root start tag and stops at its matching end tag. A bad geofence
     * entry is reported and skipped, so the rest of the file is still read.
     */
    private static ArrayList<GpsOneGeofence> readGeofences(Context context, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        ArrayList<GpsOneGeofence> gpsOneGeofences = new ArrayList<>();

        // "<geofences>\n" trimmed is "<geofences>", which is 11 characters long. substring(1, 10)
        // drops the brackets and leaves "geofences".
        parser.require(XmlPullParser.START_TAG, null, XML_GEOFENCES_TAG_START.trim().substring(1, XML_GEOFENCES_TAG_START.trim().length() - 1));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Any other element is skipped whole, including its nested children.
            if (parser.getName().equals(XML_GEOFENCE)) {
                parser.require(XmlPullParser.START_TAG, null, XML_GEOFENCE);

                String name = parser.getAttributeValue(null, XML_NAME);
                // A missing or empty name rejects the entry, but the parser still moves past it
                // below.
                if ((name == null) || name.isEmpty()) {
                    GpsOneUtils.showToast(context, R.string.toast_invalid_geofence);
                    Log.e(TAG, LOG_PREFIX + "XML " + XML_GEOFENCE + ": " + "invalid name");
                } else {
                    try {
                        // Each optional attribute falls back to its default only when it is
                        // absent. A value that is present but malformed throws
                        // NumberFormatException instead.
                        String typeStr = parser.getAttributeValue(null, XML_TYPE);
                        int type;
                        if (typeStr != null) {
                            type = Integer.parseInt(typeStr);
                        } else {
                            // Default value: enter and exit transitions
                            type = GEOFENCE_TRANSITION_ENTER | GEOFENCE_TRANSITION_EXIT;
                        }

                        String expirationDurationStr = parser.getAttributeValue(null, XML_EXPIRATION_DURATION);
                        long expirationDuration;
                        if (expirationDurationStr != null) {
                            expirationDuration = Long.parseLong(expirationDurationStr);
                        } else {
                            // Default value: Never expire!
                            expirationDuration = NEVER_EXPIRE;
                        }

                        String loiteringDelayMsStr = parser.getAttributeValue(null, XML_LOITERING_DELAY);
                        int loiteringDelayMs;
                        if (loiteringDelayMsStr != null) {
                            loiteringDelayMs = Integer.parseInt(loiteringDelayMsStr);
                        } else {
                            // Default value
                            loiteringDelayMs = LOITERING_DELAY_MS_DEFAULT;
                        }

                        String notificationResponsivenessMsStr = parser.getAttributeValue(null, XML_NOTIFICATION_RESPONSIVENESS);
                        int notificationResponsivenessMs;
                        if (notificationResponsivenessMsStr != null) {
                            notificationResponsivenessMs = Integer.parseInt(notificationResponsivenessMsStr);
                        } else {
                            // Default value
                            notificationResponsivenessMs = NOTIFICATION_RESPONSIVENESS_MS_DEFAULT;
                        }

                        // The constructor's range checks apply here too. For example, lat="91"
                        // rejects just this entry through the IllegalArgumentException catch.
                        GpsOneGeofence g = new GpsOneGeofence(name,
                                Double.parseDouble(parser.getAttributeValue(null, XML_LATITUDE)),
                                Double.parseDouble(parser.getAttributeValue(null, XML_LONGITUDE)),
                                Float.parseFloat(parser.getAttributeValue(null, XML_RADIUS)),
                                type,
                                expirationDuration,
                                loiteringDelayMs,
                                notificationResponsivenessMs);
                        gpsOneGeofences.add(g);
                    } catch (NumberFormatException | NullPointerException e) {
                        // NumberFormatException extends IllegalArgumentException, so its catch has
                        // to come first. The broader catch then only sees range errors from the
                        // constructor. A missing lat, lon or radius attribute parses null, which
                        // throws NullPointerException: that entry is skipped as well.
                        GpsOneUtils.showToast(context, R.string.toast_invalid_geofence);
                        Log.e(TAG, LOG_PREFIX + "XML " + XML_GEOFENCE + ": " + "\"" + name + "\"" + " format exception: " + e.getMessage());
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        GpsOneUtils.showToast(context, R.string.toast_invalid_geofence);
                        Log.e(TAG, LOG_PREFIX + "XML " + XML_GEOFENCE + ": " + "\"" + name + "\"" + " value exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                // Move to XML end tag, ignoring anything else
                while (parser.next() != XmlPullParser.END_TAG);
            } else {
                // skip requires the current event to be a START_TAG, which the check at the top of
                // the loop guarantees.
                GpsOneGeofence.skip(parser);
            }
        }

        return gpsOneGeofences;
    }

    /**
     * Never returns null. Any caught error yields an empty list, and an exception partway through
     * the file also discards the entries already read.
     */
    public static ArrayList<GpsOneGeofence> readXml(Context context, final Uri uri) {
        // Create an empty ArrayList that may get returned as an empty list in case of any error
        ArrayList<GpsOneGeofence> gpsOneGeofences = new ArrayList<>();

        String errMsg = LOG_PREFIX + "XML geofences file format issue.";
        Exception exception = null;

        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element and attribute names are matched exactly as
            // written, such as "lat".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the XML declaration or detect
            // it.
            parser.setInput(is, null);
            // Moves past the declaration to the root start tag that readGeofences requires.
            parser.nextTag();

            gpsOneGeofences = GpsOneGeofence.readGeofences(context, parser);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first. A missing file
            // logs only a short message, with no stack trace.
            Log.e(TAG, LOG_PREFIX + "XML geofences file not found.");
        } catch (XmlPullParserException e) {
            exception = e;
        } catch (IOException e) {
            // Replaces the default format message so that read failures name the source.
            errMsg = LOG_PREFIX + "Error reading " + uri.getPath();
            exception = e;
        }

        // Finally: if we got an exception (due to a previous error) just print the error message
        if (exception != null) {
            Log.e(TAG, errMsg, exception);
        }

        return gpsOneGeofences;
    }

    /**
     * Uses the same reading rules as the Uri overload, except that a missing file is logged only
     * as a warning.
     */
    public static ArrayList<GpsOneGeofence> readXml(Context context, final File file) {
        // Create an empty ArrayList that may get returned as an empty list in case of any error
        ArrayList<GpsOneGeofence> gpsOneGeofences = new ArrayList<>();

        String errMsg = LOG_PREFIX + "XML geofences file format issue.";
        Exception exception = null;

        try (InputStream is = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();

            gpsOneGeofences = GpsOneGeofence.readGeofences(context, parser);
        } catch (FileNotFoundException e) {
            Log.w(TAG, LOG_PREFIX + "XML geofences file not found.");
        } catch (XmlPullParserException e) {
            exception = e;
        } catch (IOException e) {
            errMsg = LOG_PREFIX + "Error reading " + file.getAbsolutePath();
            exception = e;
        }

        // Finally: if we got an exception (due to a previous error) just print the error message
        if (exception != null) {
            Log.e(TAG, errMsg, exception);
        }

        return gpsOneGeofences;
    }

    /**
     * Skips the current element and everything nested in it. For <a><b/></a>, the depth goes 1, 2,
     * 1, 0 and the parser stops on </a>.
     */
    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            // Text and other events leave the depth unchanged.
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Builds one self-closing element line. readGeofences refills omitted optional attributes with
     * the same defaults, so values round-trip. The type is always written even though it has a
     * default on reading.
     */
    private static String writeGeofence(GpsOneGeofence geofence) {
        // Optional attributes are only written when they differ from their default values
        String geofenceOptionalExpirationDuration = (geofence.getExpirationDuration() == NEVER_EXPIRE) ? "" :
                " " + XML_EXPIRATION_DURATION + "=\"" + geofence.getExpirationDuration() + "\"";

        String geofenceOptionalLoiteringDelay = (geofence.getLoiteringDelayMs() == LOITERING_DELAY_MS_DEFAULT) ? "" :
                " " + XML_LOITERING_DELAY + "=\"" + geofence.getLoiteringDelayMs() + "\"";

        String geofenceOptionalNotificationResponsiveness = (geofence.getNotificationResponsivenessMs() == NOTIFICATION_RESPONSIVENESS_MS_DEFAULT) ? "" :
                " " + XML_NOTIFICATION_RESPONSIVENESS + "=\"" + geofence.getNotificationResponsivenessMs() + "\"";

        // The name is escaped so that it cannot break the XML attribute
        String geofenceXml = "    " + "<" + XML_GEOFENCE + " " + XML_NAME + "=\"" + TextUtils.htmlEncode(String.valueOf(geofence.getRequestId())) + "\" " +
                XML_LATITUDE + "=\"" + geofence.getLatitude() + "\" " +
                XML_LONGITUDE + "=\"" + geofence.getLongitude() + "\" " +
                XML_RADIUS + "=\"" + geofence.getRadius() + "\" " +
                XML_TYPE + "=\"" + geofence.getTransitionTypes() + "\"" +
                geofenceOptionalExpirationDuration + geofenceOptionalLoiteringDelay + geofenceOptionalNotificationResponsiveness +
                " />\n";

        return geofenceXml;
    }

    /**
     * Overwrites the file. Failures are only logged, and unlike the Uri overload, nothing tells
     * the caller whether the write succeeded.
     */
    public static void writeXml(ArrayList<GpsOneGeofence> gpsOneGeofences, File file) {
        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.write(XML_FILE_HEADER);
            fileWriter.append(XML_GEOFENCES_TAG_START);

            for (GpsOneGeofence g : gpsOneGeofences) {
                fileWriter.append(GpsOneGeofence.writeGeofence(g));
            }

            fileWriter.append(XML_GEOFENCES_TAG_END);
            fileWriter.flush();
        } catch (IOException e) {
            Log.e(TAG, LOG_PREFIX + "Error writing " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Returns true only after the whole document has been written and the descriptor closed. Any
     * IOException leaves the result false.
     */
    public static boolean writeXml(Context context, ArrayList<GpsOneGeofence> gpsOneGeofences, Uri uri) {
        boolean ok = false;

        // "wt" truncates, so a shorter list leaves none of a longer document's old bytes behind.
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "wt")) {
            if (pfd != null) {
                FileWriter fileWriter = new FileWriter(pfd.getFileDescriptor());
                fileWriter.write(XML_FILE_HEADER);
                fileWriter.append(XML_GEOFENCES_TAG_START);

                for (GpsOneGeofence g : gpsOneGeofences) {
                    fileWriter.append(GpsOneGeofence.writeGeofence(g));
                }

                fileWriter.append(XML_GEOFENCES_TAG_END);
                fileWriter.flush();
                fileWriter.close();

                ok = true;
            } else {
                // A null descriptor goes through the same catch below, so it is logged and
                // reported as false.
                throw new IOException("ContentResolver.openFileDescriptor returned null");
            }
        } catch (IOException e) {
            Log.e(TAG, LOG_PREFIX + "Error writing " + uri.getPath(), e);
        }

        return ok;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Other/overloaded functions
    public boolean equals(GpsOneGeofence other) {
        return mRequestId.equals(other.mRequestId) &&
                (mLatitude == other.mLatitude) &&
                (mLongitude == other.mLongitude) &&
                (mRadius == other.mRadius) &&
                (mTransitionTypes == other.mTransitionTypes) &&
                (mExpirationDuration == other.mExpirationDuration) &&
                (mLoiteringDelayMs == other.mLoiteringDelayMs) &&
                (mNotificationResponsivenessMs == other.mNotificationResponsivenessMs);
    }

    /**
     * @return the expiration duration in milliseconds.
     */
    public long getExpirationDuration() {
        return mExpirationDuration;
    }

    /**
     * @return the Geofence's request ID.
     */
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * @return the Geofence's latitude.
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * @return the Geofence's longitude.
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * @return the Geofence's radius in meters.
     */
    public float getRadius() {
        return mRadius;
    }

    /**
     * @return the loitering delay in milliseconds.
     */
    public int getLoiteringDelayMs() {
        return mLoiteringDelayMs;
    }

    /**
     * @return the notification responsiveness in milliseconds.
     */
    public int getNotificationResponsivenessMs() {
        return mNotificationResponsivenessMs;
    }

    /**
     * @return the Geofence's transition type.
     */
    public int getTransitionTypes() {
        return mTransitionTypes;
    }

    /**
     * The write order must match the read order in CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRequestId);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeFloat(mRadius);
        dest.writeInt(mTransitionTypes);
        dest.writeLong(mExpirationDuration);
        dest.writeInt(mLoiteringDelayMs);
        dest.writeInt(mNotificationResponsivenessMs);
    }
}
