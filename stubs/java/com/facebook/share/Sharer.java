// Stand-in for the Facebook SDK, which no registry serves as a plain jar: the share dialog's result.
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
