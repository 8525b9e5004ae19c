// Stand-in for Firebase Authentication: email/password accounts kept in memory for the whole app process. Not the real client.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String uid;
    private final String email;
    String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public synchronized Task<Void> reauthenticate(AuthCredential credential) {
        if (credential.email == null || !credential.email.equalsIgnoreCase(email)) {
            return FirebaseAuth.failed("The credential does not belong to this user.");
        }
        if (!password.equals(credential.password)) {
            return FirebaseAuth.failed("The password is invalid.");
        }
        return FirebaseAuth.succeeded(null);
    }

    /**
     * Changes the password at once with no recent-sign-in check; Firebase can fail this, asking
     * for a recent login.
     */
    public synchronized Task<Void> updatePassword(String newPassword) {
        if (newPassword == null || newPassword.length() < 6) {
            return FirebaseAuth.failed("The password must be 6 characters long or more.");
        }
        password = newPassword;
        return FirebaseAuth.succeeded(null);
    }
}
