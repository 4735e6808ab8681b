package com.opensource.svgaplayer;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the SVGA player's executor holder, which is not served by a registry here. It only
 * keeps the ExecutorService it is given, as the player would for its decoding work.
 */
public class SVGAExecutorService {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private volatile ExecutorService executorService;

        public ExecutorService getExecutorService() {
            return executorService;
        }

        public void setExecutorService(ExecutorService executorService) {
            this.executorService = executorService;
        }
    }
}
