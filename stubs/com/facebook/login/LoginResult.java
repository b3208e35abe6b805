// Stand-in for the Facebook SDK (not served): a successful login. The stand-in login never succeeds.
package com.facebook.login;

public class LoginResult {

    private LoginResult() {
    }
}
