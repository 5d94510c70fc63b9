package com.torletro.huf4android;

/**
 * Script object "HUFPIPECONTROLLER": keeps the id of the pipe that feeds the video player
 * ("-1" for none).
 */
public class PipeController {
    private String mVideoPipeId = "-1";

    public PipeController() {
    }

    public void setVideoPipeId(String pipeId) {
        mVideoPipeId = pipeId;
    }
}
