// Stand-in for the Firebase Realtime Database DatabaseError class. The local database never fails,
// so nothing creates one; the app only passes it on and logs it.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
