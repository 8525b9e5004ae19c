// Stand-in for Firebase Authentication: email/password accounts kept in memory for the whole app process. Not the real client.
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
