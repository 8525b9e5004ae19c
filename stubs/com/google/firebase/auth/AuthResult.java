// Stand-in for Firebase Authentication: email/password accounts kept in memory for the whole app process. Not the real client.
package com.google.firebase.auth;

public interface AuthResult {
}
