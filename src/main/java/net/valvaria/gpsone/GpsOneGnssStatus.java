/*
 * Wraps either a platform GnssStatus or a legacy GpsStatus behind one index-based API for
 * per-satellite azimuth, elevation, signal strength, ids, constellation, carrier band and fix
 * usage, plus summaries over all satellites. Each accessor checks which kind of object it holds,
 * and for GnssStatus that the SDK level supports the call, then delegates to it. When neither
 * branch applies it returns a neutral default such as 0, false or Float.MAX_VALUE. For the legacy
 * status the constructor copies the satellites into a list, so a satIndex means the same satellite
 * across calls. The whole-status summaries instead iterate the GpsStatus again.
 */
package net.valvaria.gpsone;

import android.annotation.SuppressLint;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Build;

import java.util.ArrayList;

class GpsOneGnssStatus {

    /**
     * These codes are compared directly with GnssStatus.getConstellationType results in the
     * switches below, so each value must match the platform's numbering; CONSTELLATION_IRNSS is
     * also the highest code getConstellationType passes through.
     */
    public static final int CONSTELLATION_UNKNOWN = 0;

    public static final int CONSTELLATION_GPS = 1;

    public static final int CONSTELLATION_SBAS = 2;

    public static final int CONSTELLATION_GLONASS = 3;

    public static final int CONSTELLATION_QZSS = 4;

    public static final int CONSTELLATION_BEIDOU = 5;

    public static final int CONSTELLATION_GALILEO = 6;

    public static final int CONSTELLATION_IRNSS = 7;

    /**
     * Holds either a GnssStatus or a GpsStatus, typed as Object; every accessor picks its branch
     * with instanceof.
     */
    private final Object mGnssStatus;

    /**
     * Copy of the legacy status's satellites in iteration order, used for index lookups; stays
     * null when built from a GnssStatus, so only the GpsStatus branches read it.
     */
    private ArrayList<GpsSatellite> mGpsSatellites;

    /**
     * Keeps the platform status as is; satellite data is read from it on each call.
     */
    public GpsOneGnssStatus(final GnssStatus gnssStatus) {
        mGnssStatus = gnssStatus;
    }

    /**
     * GpsStatus exposes its satellites only as an Iterable, so they are copied into a list here to
     * allow get(satIndex); satIndex 0 is the first satellite the iterator returned at construction
     * time.
     */
    public GpsOneGnssStatus(final GpsStatus gnssStatus) {
        mGnssStatus = gnssStatus;
        mGpsSatellites = new ArrayList<>();
        for (final GpsSatellite sat : gnssStatus.getSatellites()) {
            mGpsSatellites.add(sat);
        }

    }

    /**
     * Gives degrees from the platform on API N and later, or the legacy satellite's azimuth, and 0
     * otherwise; in the legacy branch an out-of-range satIndex throws IndexOutOfBoundsException
     * from the list.
     */
    public float getAzimuthDegrees(final int satIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            return ((GnssStatus) mGnssStatus).getAzimuthDegrees(satIndex);
        } else if (mGnssStatus instanceof GpsStatus) {
            return mGpsSatellites.get(satIndex).getAzimuth();
        } else {
            return 0f;
        }
    }

    /**
     * Gives Hz only from API O with a GnssStatus; every other case returns Float.MAX_VALUE as a
     * sentinel rather than 0.
     */
    public float getCarrierFrequency(final int satIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mGnssStatus instanceof GnssStatus) {
            return ((GnssStatus) mGnssStatus).getCarrierFrequencyHz(satIndex);
        } else {
            return Float.MAX_VALUE;
        }
    }

    /**
     * Finds a band label in two passes: first by matching the measured carrier frequency against
     * per-constellation ranges, then, only if no frequency was available, by assuming the
     * constellation's main band. A frequency that is available but matches no range yields "??"
     * and does not reach the second pass, because band is then no longer null.
     */
    public String getCarrierFrequencyBand(final int satIndex) {

        // A null value means no frequency was available; the second switch runs only while band
        // stays null.
        String band = null;

        // first try using the exact frequency if possible

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mGnssStatus instanceof GnssStatus
                && ((GnssStatus) mGnssStatus).hasCarrierFrequencyHz(satIndex)) {
            final float freq = ((GnssStatus) mGnssStatus).getCarrierFrequencyHz(satIndex);
            // Switches on the raw platform constellation code, not on getConstellationType, so
            // codes above IRNSS reach the default case and give "??".
            switch (((GnssStatus) mGnssStatus).getConstellationType(satIndex)) {

                // GPS, SBAS and QZSS all use the same frequencies

                case GpsOneGnssStatus.CONSTELLATION_GPS:
                case GpsOneGnssStatus.CONSTELLATION_SBAS:
                case GpsOneGnssStatus.CONSTELLATION_QZSS:
                    // Ranges are open intervals in Hz. Example: a GPS satellite at 1.57542e9 Hz
                    // falls in the first range and gives "L1"; one at 1.17645e9 Hz fails the L1
                    // and L2 tests and gives "L5".
                    if (freq > 1.5600e9 && freq < 1.5900e9) band = "L1";
                    else if (freq > 1.2120e9 && freq < 1.2420e9) band = "L2";
                    else if (freq > 1.1660e9 && freq < 1.1870e9) band = "L5";
                    else if (freq > 1.2570e9 && freq < 1.3000e9) band = "L6";
                    else band = "??";
                    break;

                // GLONASS

                case GpsOneGnssStatus.CONSTELLATION_GLONASS:
                    if (freq > 1.5630e9 && freq < 1.6100e9) band = "G1";
                    else if (freq > 1.2410e9 && freq < 1.2560e9) band = "G2";
                    else if (freq > 1.1910e9 && freq < 1.2130e9) band = "G3";
                    else if (freq > 1.1640e9 && freq < 1.1880e9) band = "G5";
                    else band = "??";
                    break;

                case GpsOneGnssStatus.CONSTELLATION_IRNSS:
                    if (freq > 1.1640e9 && freq < 1.1890e9) band = "L5";
                    else band = "??";
                    break;

                case GpsOneGnssStatus.CONSTELLATION_BEIDOU:
                    // Order matters because these ranges overlap: the narrow B1I window is tested
                    // before the wider B1 window, and B2a and B2b before the B2 range that
                    // contains both. Example: 1.561098e9 Hz gives "B1I", while 1.57542e9 Hz misses
                    // B1I and gives "B1".
                    if (freq > 1.5590e9 && freq < 1.5640e9) band = "B1I";
                    else if (freq > 1.5590e9 && freq < 1.5920e9) band = "B1";
                    else if (freq > 1.1660e9 && freq < 1.1870e9) band = "B2a";
                    else if (freq > 1.1970e9 && freq < 1.2170e9) band = "B2b";
                    else if (freq > 1.1660e9 && freq < 1.2170e9) band = "B2";
                    else if (freq > 1.2580e9 && freq < 1.2790e9) band = "B3";
                    else band = "??";
                    break;

                case GpsOneGnssStatus.CONSTELLATION_GALILEO:
                    // As with BeiDou, the narrower E5a and E5b windows are tested before the E5
                    // range that spans them, so a frequency between those two windows, such as
                    // 1.19e9 Hz, gives "E5".
                    if (freq > 1.5630e9 && freq < 1.5880e9) band = "E1";
                    else if (freq > 1.1660e9 && freq < 1.1870e9) band = "E5a";
                    else if (freq > 1.1960e9 && freq < 1.2180e9) band = "E5b";
                    else if (freq > 1.1660e9 && freq < 1.2180e9) band = "E5";
                    else if (freq > 1.2580e9 && freq < 1.3000e9) band = "E6";
                    else band = "??";
                    break;

                default:
                    band = "??";
                    break;

            }
        }

        // if this didn't yield a useful answer try using the constellation as a hint

        if (band == null) {
            // Handles the case where no frequency is known, which includes every GpsStatus-backed
            // instance and any device below API O. It goes through getConstellationType, so the
            // legacy PRN ranges are covered too; UNKNOWN gives "??".
            switch (getConstellationType(satIndex)) {
                case GpsOneGnssStatus.CONSTELLATION_GPS:
                case GpsOneGnssStatus.CONSTELLATION_SBAS:
                case GpsOneGnssStatus.CONSTELLATION_QZSS:
                    band = "L1";
                    break;
                case GpsOneGnssStatus.CONSTELLATION_GLONASS:
                    band = "G1";
                    break;
                case GpsOneGnssStatus.CONSTELLATION_GALILEO:
                    band = "E1";
                    break;
                case GpsOneGnssStatus.CONSTELLATION_IRNSS:
                    band = "L5";
                    break;
                case GpsOneGnssStatus.CONSTELLATION_BEIDOU:
                    band = "B1";
                    break;
                default:
                    band = "??";
            }
        }

        return band;

    }

    /**
     * Returns the platform C/N0 in dB-Hz, or for the legacy status the satellite's getSnr value,
     * and 0 when neither branch applies.
     */
    public float getCn0DbHz(final int satIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            return ((GnssStatus) mGnssStatus).getCn0DbHz(satIndex);
        } else if (mGnssStatus instanceof GpsStatus) {
            return mGpsSatellites.get(satIndex).getSnr();
        } else {
            return 0f;
        }
    }

    /**
     * Platform codes above CONSTELLATION_IRNSS are folded into CONSTELLATION_UNKNOWN, so callers
     * only see the constants declared in this class.
     */
    @SuppressLint("WrongConstant")
    public int getConstellationType(final int satIndex) {
        int constellation = CONSTELLATION_UNKNOWN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            constellation = ((GnssStatus) mGnssStatus).getConstellationType(satIndex);
            if (constellation > CONSTELLATION_IRNSS) {
                constellation = CONSTELLATION_UNKNOWN;
            }
        } else if (mGnssStatus instanceof GpsStatus) {
            // The legacy status reports no constellation, so it is inferred from the PRN range.
            // For example, PRN 70 gives GLONASS, 195 gives QZSS, and a PRN in a gap such as 100
            // stays UNKNOWN; both 151–186 and 301–336 map to Galileo.
            final int svid = mGpsSatellites.get(satIndex).getPrn();
            if (svid >= 1 && svid <= 32) {
                constellation = CONSTELLATION_GPS;
            } else if (svid >= 33 && svid <= 64) {
                constellation = CONSTELLATION_SBAS;
            } else if (svid >= 65 && svid <= 88) {
                constellation = CONSTELLATION_GLONASS;
            } else if (svid >= 151 && svid <= 186) {
                constellation = CONSTELLATION_GALILEO;
            } else if (svid >= 193 && svid <= 200) {
                constellation = CONSTELLATION_QZSS;
            } else if (svid >= 201 && svid <= 237) {
                constellation = CONSTELLATION_BEIDOU;
            } else if (svid >= 301 && svid <= 336) {
                constellation = CONSTELLATION_GALILEO;
            }
        }
        return constellation;
    }

    public float getElevationDegrees(final int satIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            return ((GnssStatus) mGnssStatus).getElevationDegrees(satIndex);
        } else if (mGnssStatus instanceof GpsStatus) {
            return mGpsSatellites.get(satIndex).getElevation();
        } else {
            return 0f;
        }
    }

    /**
     * For the legacy status this is the size of the copied list, matching the valid satIndex range
     * of the other accessors.
     */
    public int getSatelliteCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            return ((GnssStatus) mGnssStatus).getSatelliteCount();
        } else if (mGnssStatus instanceof GpsStatus) {
            return mGpsSatellites.size();
        } else {
            return 0;
        }
    }

    /**
     * Averages C/N0, or legacy SNR, over only the satellites used in the fix; for example, used
     * satellites at 30 and 40 give 35. With none used, the division is skipped and 0 is returned
     * instead of NaN.
     */
    public float getSvUsedCnoAverage() {
        float sumCNo = 0f;
        int numSvUsed = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            for (int idx = 0; idx < ((GnssStatus) mGnssStatus).getSatelliteCount(); idx++) {
                if (((GnssStatus) mGnssStatus).usedInFix(idx)) {
                    numSvUsed++;
                    sumCNo += ((GnssStatus) mGnssStatus).getCn0DbHz(idx);
                }
            }
        } else if (mGnssStatus instanceof GpsStatus) {
            for (final GpsSatellite sat : ((GpsStatus) mGnssStatus).getSatellites()) {
                if (sat.usedInFix()) {
                    numSvUsed++;
                    sumCNo += sat.getSnr();
                }
            }
        }
        if (numSvUsed != 0) {
            sumCNo /= numSvUsed;
        }
        return sumCNo;
    }

    /**
     * Builds "used/viewed", where a satellite counts as viewed only if its signal is above 0, and
     * as used only if it is also viewed. For example, five satellites with signal, three of them
     * in the fix, give "3/5"; a satellite flagged usedInFix with zero signal is counted in
     * neither.
     */
    public String getSvUsedVsViewed() {
        int numViewed = 0;
        int numUsed = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            for (int idx = 0; idx < ((GnssStatus) mGnssStatus).getSatelliteCount(); idx++) {
                if (((GnssStatus) mGnssStatus).getCn0DbHz(idx) > 0f) {
                    numViewed++;
                    if (((GnssStatus) mGnssStatus).usedInFix(idx)) {
                        numUsed++;
                    }
                }
            }
        } else if (mGnssStatus instanceof GpsStatus) {
            for (final GpsSatellite sat : ((GpsStatus) mGnssStatus).getSatellites()) {
                if (sat.getSnr() > 0f) {
                    numViewed++;
                    if (sat.usedInFix()) {
                        numUsed++;
                    }
                }
            }
        }
        return numUsed + "/" + numViewed;
    }

    /**
     * Returns the platform SVID, or the legacy PRN, which getConstellationType maps to a
     * constellation by range.
     */
    public int getSvid(final int satIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            return ((GnssStatus) mGnssStatus).getSvid(satIndex);
        } else if (mGnssStatus instanceof GpsStatus) {
            return mGpsSatellites.get(satIndex).getPrn();
        } else {
            return 0;
        }
    }

    public boolean hasAlmanacData(final int satIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            return ((GnssStatus) mGnssStatus).hasAlmanacData(satIndex);
        } else if (mGnssStatus instanceof GpsStatus) {
            return mGpsSatellites.get(satIndex).hasAlmanac();
        } else {
            return false;
        }
    }

    public boolean hasEphemerisData(final int satIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            return ((GnssStatus) mGnssStatus).hasEphemerisData(satIndex);
        } else if (mGnssStatus instanceof GpsStatus) {
            return mGpsSatellites.get(satIndex).hasEphemeris();
        } else {
            return false;
        }
    }

    /**
     * Returns true as soon as any satellite is used in the fix; an empty status or an unrecognised
     * status object gives false.
     */
    public boolean usedInFix() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            for (int idx = 0; idx < ((GnssStatus) mGnssStatus).getSatelliteCount(); idx++) {
                if (((GnssStatus) mGnssStatus).usedInFix(idx)) {
                    return true;
                }
            }
            return false;
        } else if (mGnssStatus instanceof GpsStatus) {
            for (final GpsSatellite sat : ((GpsStatus) mGnssStatus).getSatellites()) {
                if (sat.usedInFix()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Per-satellite form of the same flag, indexed like the other accessors.
     */
    public boolean usedInFix(final int satIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGnssStatus instanceof GnssStatus) {
            return ((GnssStatus) mGnssStatus).usedInFix(satIndex);
        } else if (mGnssStatus instanceof GpsStatus) {
            return mGpsSatellites.get(satIndex).usedInFix();
        } else {
            return false;
        }
    }

}
