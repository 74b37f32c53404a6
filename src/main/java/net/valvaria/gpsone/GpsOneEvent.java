/*
 * Lists the permission, GNSS start/stop and automation start/stop events.
 */
package net.valvaria.gpsone;

enum GpsOneEvent {
    EVENT_PERMISSION,
    EVENT_GNSS_STARTED,
    EVENT_GNSS_STOPPED,
    EVENT_AUTOMATION_STARTED,
    EVENT_AUTOMATION_STOPPED
}
