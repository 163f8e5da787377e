// Stand-in for the Branch deep-link SDK (not served here): a session error (this stand-in never reports one).
package io.branch.referral;

public class BranchError {

    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
