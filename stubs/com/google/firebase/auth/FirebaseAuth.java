// Stand-in for Firebase Authentication: email/password accounts kept in memory for the whole app process. Not the real client.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private static final String UID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /** Accounts by lower-case email. */
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Random random = new SecureRandom();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * This task is already complete on return, unlike Firebase, whose sign-in task finishes after
     * a network round trip.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (isEmpty(email) || isEmpty(password)) {
            return failed("Email and password must not be empty.");
        }
        FirebaseUser user = users.get(email.toLowerCase(Locale.ROOT));
        if (user == null) {
            return failed("There is no user with this email.");
        }
        if (!user.password.equals(password)) {
            return failed("The password is invalid.");
        }
        currentUser = user;
        return succeeded(new AuthResult() { });
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (isEmpty(email) || isEmpty(password)) {
            return failed("Email and password must not be empty.");
        }
        if (users.containsKey(email.toLowerCase(Locale.ROOT))) {
            return failed("The email address is already in use by another account.");
        }
        if (password.length() < 6) {
            return failed("The password must be 6 characters long or more.");
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        FirebaseUser user = new FirebaseUser(uid.toString(), email, password);
        users.put(email.toLowerCase(Locale.ROOT), user);
        currentUser = user;
        return succeeded(new AuthResult() { });
    }

    /**
     * This only checks that the account exists and sends no email, unlike Firebase, which emails a
     * reset link.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (isEmpty(email) || !users.containsKey(email.toLowerCase(Locale.ROOT))) {
            return failed("There is no user with this email.");
        }
        return succeeded(null);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    static <T> Task<T> succeeded(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    static <T> Task<T> failed(String message) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(new Exception(message));
        return source.getTask();
    }
}
