/* Stand-in for OneSignal's internal in-app message type; named only as a type. */
package com.onesignal.inAppMessages.internal;

public class a_2 {
}
