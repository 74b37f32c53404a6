package net.valvaria.gpsone;

/**
 * Has no state, so one shared instance serves every use.
 */
public final class SharedCallback implements m6.e_2.a_2 {
    public static final SharedCallback INSTANCE = new SharedCallback();
}
