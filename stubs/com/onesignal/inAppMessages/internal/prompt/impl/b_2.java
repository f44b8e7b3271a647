/* Stand-in for an internal OneSignal in-app-message prompt type; named only as a type. */
package com.onesignal.inAppMessages.internal.prompt.impl;

public class b_2 {
}
