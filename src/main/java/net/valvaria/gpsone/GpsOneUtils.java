/*
 * Static helpers shared across the app's screens. Coordinates and numbers are formatted with a
 * forced dot separator, and dp, sp and pixels convert through the display metrics. The system
 * document picker is launched to create or open a file, with a short toast when no app handles it.
 * copy writes a local file into a picked document, and getAppDirExtern chooses external or
 * internal app storage from the media state. Vector drawables are rendered into square or
 * circle-clipped bitmaps, and string checks report whether text parses as a number.
 */
package net.valvaria.gpsone;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

/**
 * Class for a number of tools that are used all over the app.
 */
class GpsOneUtils {

    /**
     * Every log line from these helpers uses this tag and starts with LOG_PREFIX.
     */
    private static final String TAG = "GPS_ONE";
    private static final String LOG_PREFIX = "Utils: ";

    /**
     * Output types accepted by convertCoordinate; any other value throws.
     */
    private static final int FORMAT_DEGREES = 0;
    private static final int FORMAT_MINUTES = 1;
    private static final int FORMAT_SECONDS = 2;

    public GpsOneUtils() {}

    /**
     * Both append overloads join a resource string and plain text with no separator, in the order
     * of the parameters.
     */
    public static String append(Context context, int prependResID, String appendText) {
        return context.getResources().getString(prependResID) + appendText;
    }

    public static String append(Context context, String prependText, int appendResID) {
        Resources res = context.getResources();
        return prependText + res.getString(appendResID);
    }

    /**
     * True only for the mounted state. Read-only and every other state is logged as a warning and
     * returns false.
     */
    private static Boolean checkExternalStorage() {
        String state = Environment.getExternalStorageState();

        switch (state) {
            case Environment.MEDIA_MOUNTED:
                return true;
            default:
                Log.w(TAG, LOG_PREFIX + "External Storage State : " + state);
                return false;
        }
    }

    /**
     * Produces degrees with seven decimals, degrees and minutes with five, or degrees, minutes and
     * seconds with three. Example: -12.5 as FORMAT_MINUTES writes '-' and keeps 12.5, then appends
     * 012°, then formats 0.5 * 60 = 30 as 30.00000 followed by the minute sign.
     */
    public static String convertCoordinate(double coordinate, int outputType) {

        // Values outside -180..180 and NaN throw, so the whole degrees always fit the three-digit
        // pattern.
        if ((coordinate < -180) || (coordinate > 180) || (Double.isNaN(coordinate))) {
            throw new IllegalArgumentException("coordinate=" + coordinate);
        }
        if ((outputType != FORMAT_DEGREES) && (outputType != FORMAT_MINUTES) && (outputType != FORMAT_SECONDS)) {
            throw new IllegalArgumentException("outputType=" + outputType);
        }
        StringBuilder sb = new StringBuilder();

        // The sign is written once up front and the rest works on the absolute value, so floor
        // below drops the fraction the same way for negative input.
        double local = coordinate;
        if (local < 0.0) {
            sb.append('-');
            local = -local;
        }

        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setDecimalSeparator('.');    // The DecimalFormat(3) used later formats dependent on the local. Force a dot as decimal separator

        // Unit sign appended after the last value: degree sign, minute sign or second sign
        int unitSign = 176;
        DecimalFormat df = new DecimalFormat("000.0000000",
                formatSymbols);

        // Takes the whole degrees and turns the remaining fraction into minutes for the next
        // stage.
        if ((outputType == FORMAT_MINUTES) || (outputType == FORMAT_SECONDS)) {
            int degrees = (int) Math.floor(local);
            sb.append((new DecimalFormat("000")).format(degrees));
            sb.append('\u00B0');
            local -= degrees;
            local *= 60.0;
            df = new DecimalFormat("00.00000", formatSymbols);
            unitSign = 39;
        }
        // Repeats the step from minutes to seconds, so the last pattern only ever sees a value
        // below 60.
        if (outputType == FORMAT_SECONDS) {
            int minutes = (int) Math.floor(local);
            sb.append((new DecimalFormat("00")).format(minutes));
            sb.append('\'');
            local -= minutes;
            local *= 60.0;
            df = new DecimalFormat("00.000", formatSymbols);
            unitSign = 34;
        }
        // The remaining value uses the pattern chosen by the last stage, followed by that stage's
        // unit sign.
        sb.append(df.format(local)).append((char) unitSign);

        return sb.toString();
    }

    /**
     * Example: at density 2.0, 10 dp becomes 20 px. The pixel-to-dp method divides by the same
     * factor.
     */
    public static float convertDpToPixel(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * The sp conversions use scaledDensity, which includes the user's font scale, unlike density.
     */
    public static float convertPixelsToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static float convertSpToPixel(Context context, float sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Rounds to one decimal with a forced dot, so 3.14159 becomes 3.1. The float overload formats
     * the same way.
     */
    public static String convertToOneDecimalDigit(double value) {

        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setDecimalSeparator('.');    // The DecimalFormat(3) used later formats dependent on the local. Force a dot as decimal separator

        DecimalFormat df = new DecimalFormat("#0.0", formatSymbols);
        return df.format(value);
    }

    public static String convertToOneDecimalDigit(float value) {

        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setDecimalSeparator('.');    // The DecimalFormat(3) used later formats dependent on the local. Force a dot as decimal separator

        DecimalFormat df = new DecimalFormat("#0.0", formatSymbols);
        return df.format(value);
    }

    /**
     * Copies the whole source file into the document at dst, opened with mode "wt", which
     * truncates it. A null descriptor from the resolver becomes an IOException. The source and the
     * descriptor are closed on failure too.
     */
    public static void copy(Context context, File src, Uri dst) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(src);
             ParcelFileDescriptor filePfd =
                     context.getContentResolver().openFileDescriptor(dst, "wt")) {
            if (filePfd == null) throw new IOException("ContentResolver.openFileDescriptor returned null");
            FileOutputStream outputStream =
                    new FileOutputStream(filePfd.getFileDescriptor());

            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();
            // Transfers from offset 0 for the size the source has at the time of the call.
            inChannel.transferTo(0, inChannel.size(), outChannel);

            // Closes the stream over the descriptor. The descriptor itself is closed by the try
            // block.
            outputStream.close();
        }
    }

    /**
     * Opens the system create-document picker with name as the suggested title and type as the
     * MIME type, which setTypeAndNormalize lowercases. The chosen URI reaches the fragment's
     * result callback under requestCode. With no handler, it logs and shows a short toast instead.
     */
    public static void createFile(Fragment fragment, String name, String type, int requestCode) {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setTypeAndNormalize(type);
        intent.putExtra(Intent.EXTRA_TITLE, name);

        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException notFoundException) {
            Log.e(TAG, LOG_PREFIX + "No activity can handle picking a file. Showing alternatives.");
            GpsOneUtils.showToast(fragment.requireContext(), R.string.toast_missing_file_manager);
        }
    }

    /**
     * The same request started from an activity, whose result callback then receives the URI.
     */
    public static void createFile(FragmentActivity activity, String name, String type, int requestCode) {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setTypeAndNormalize(type);
        intent.putExtra(Intent.EXTRA_TITLE, name);

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException notFoundException) {
            Log.e(TAG, LOG_PREFIX + "No activity can handle picking a file. Showing alternatives.");
            GpsOneUtils.showToast(activity, R.string.toast_missing_file_manager);
        }
    }

    /**
     * Returns the external app files directory when storage is mounted, and the internal files
     * directory otherwise.
     */
    public static File getAppDirExtern(Context c) {
        if (checkExternalStorage()) {
            return c.getExternalFilesDir(null);
        } else
            return c.getFilesDir();
    }

    public static File getAppDirIntern(Context c) {
        return c.getFilesDir();
    }

    /**
     * Returns null for a size of 0 or less. If the drawable cannot be loaded, the result is a
     * blank, transparent wh by wh bitmap.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int wh) {

        Bitmap b = null;

        if (wh > 0) {
            b = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_8888);
            VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(),
                    drawableId,
                    null);
            if (drawable != null) {
                drawable.setBounds(0, 0, wh, wh);
                Canvas canvas = new Canvas(b);
                drawable.draw(canvas);
            }
        }

        return b;
    }

    /**
     * A radius of 8 yields a 16x16 bitmap clipped to a circle of radius 8 around (8, 8). Returns
     * null when it is 0 or less.
     */
    public static Bitmap getCircularBitmapFromVectorDrawable(Context context, int drawableId, int radius) {

        Bitmap b = null;

        if (radius > 0) {
            b = Bitmap.createBitmap(2 * radius, 2 * radius, Bitmap.Config.ARGB_8888);
            VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(),
                    drawableId,
                    null);
            if (drawable != null) {
                Canvas canvas = new Canvas(b);
                Path path = new Path();
                path.addCircle(radius, radius, radius, Path.Direction.CCW);
                // The clip is set before drawing, so pixels outside the circle stay transparent. A
                // drawable that fails to load leaves the whole bitmap transparent.
                canvas.clipPath(path);
                drawable.setBounds(0, 0, 2 * radius, 2 * radius);
                drawable.draw(canvas);
            }
        }

        return b;
    }

    /**
     * The text NaN parses but is rejected. Infinity, surrounding spaces and suffixes like 1d pass,
     * and unparseable text returns false.
     */
    public static boolean isDouble(String string) {
        try {
            return !Double.valueOf(string).isNaN();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isFloat(String string) {
        try {
            return !Float.valueOf(string).isNaN();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Integer.valueOf never returns null, so any text that parses as an int gives true. Overflow
     * such as 2147483648, surrounding spaces and null give false.
     */
    public static boolean isInteger(String string) {
        try {
            return (Integer.valueOf(string) != null);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Same rule for the long range, so a value beyond 9223372036854775807 gives false.
     */
    public static boolean isLong(String string) {
        try {
            return (Long.valueOf(string) != null);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Open-document counterpart of createFile, with no suggested title. The result arrives under
     * requestCode, and a missing handler again yields a toast.
     */
    public static void openFile(Fragment fragment, String type, int requestCode) {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setTypeAndNormalize(type);

        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException notFoundException) {
            Log.e(TAG, LOG_PREFIX + "No activity can handle picking a file. Showing alternatives.");
            GpsOneUtils.showToast(fragment.requireContext(), R.string.toast_missing_file_manager);
        }
    }

    public static void openFile(FragmentActivity activity, String type, int requestCode) {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setTypeAndNormalize(type);

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException notFoundException) {
            Log.e(TAG, LOG_PREFIX + "No activity can handle picking a file. Showing alternatives.");
            GpsOneUtils.showToast(activity, R.string.toast_missing_file_manager);
        }
    }

    /**
     * Long toast from a string resource; showToast below is the short variant.
     */
    public static void showLongToast(Context context, int resId) {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }
}
