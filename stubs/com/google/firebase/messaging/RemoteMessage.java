// Stand-in for Firebase Cloud Messaging's RemoteMessage (its Google dependencies are not served):
// the app only takes it as a parameter type.
package com.google.firebase.messaging;

public final class RemoteMessage {
}
