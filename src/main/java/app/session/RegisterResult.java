/*
 * Signup outcome: status 0 with user set, 100 for a taken email, 10 otherwise.
 */
package app.session;

public class RegisterResult {

    public int status;

    public LoginToken user;

    public int getStatus() {
        return status;
    }
}
