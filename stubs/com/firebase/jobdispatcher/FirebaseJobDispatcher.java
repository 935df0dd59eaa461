// Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (the library is not served by Maven
// Central): CyviRoCore only declares a field of this type.
package com.firebase.jobdispatcher;

/**
 * Empty here; the real class wraps a Driver and schedules jobs.
 */
public final class FirebaseJobDispatcher {
}
