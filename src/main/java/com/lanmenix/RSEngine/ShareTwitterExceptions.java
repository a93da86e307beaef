package com.lanmenix.RSEngine;

// Errors that ShareTwitterDialog reports to its listener

public class ShareTwitterExceptions {

    /**
     * The user left the sign-in page (Back, or "Cancel" on the page) without authorising.
     */
    public static class ShareTwitterOperationCanceledException extends Exception {
        private static final long serialVersionUID = 1L;

        public ShareTwitterOperationCanceledException() {
            super("Twitter sign-in cancelled");
        }
    }
}
