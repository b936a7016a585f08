/*
 * Carries whether an interstitial may show video and full screen, fixed at build time by the
 * Builder. toString encodes both; e.g. both allowed gives "interstitialAd_video1_fullscreen1".
 */
package io.oblavio.sdk;

class InterstitialAdOptions {

    private boolean canShowVideo = true;
    private boolean canShowFullScreen = true;

    private InterstitialAdOptions(Builder builder) {
        this.canShowFullScreen = builder.canShowFullScreen;
        this.canShowVideo = builder.canShowVideo;
    }

    boolean getCanShowVideo() {
        return canShowVideo;
    }

    boolean getCanShowFullScreen() {
        return canShowFullScreen;
    }

    @Override
    public String toString() {
        return "interstitialAd_video" +
                (canShowVideo ? '1' : '0') +
                "_fullscreen" +
                (canShowFullScreen ? '1' : '0');
    }

    public static class Builder {

        /**
         * Both default to true, so an unset option stays allowed; the outer field initializers are
         * always replaced in the constructor.
         */
        private boolean canShowVideo = true;
        private boolean canShowFullScreen = true;

        public Builder canShowVideo(boolean b) {
            this.canShowVideo = b;
            return this;
        }

        public Builder canShowFullScreen(boolean b) {
            this.canShowFullScreen = b;
            return this;
        }

        public InterstitialAdOptions build() {
            return new InterstitialAdOptions(this);
        }
    }
}
