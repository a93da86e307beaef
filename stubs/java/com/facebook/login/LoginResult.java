// Stand-in for the Facebook SDK, which no registry serves as a plain jar: a successful login.
package com.facebook.login;

public class LoginResult {
}
