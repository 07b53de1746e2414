// Stand-in for Firebase Cloud Messaging: one push message.
package com.google.firebase.messaging;

public class RemoteMessage {
}
