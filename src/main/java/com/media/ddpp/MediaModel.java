/*
 * Holds the pictures, audio and subtitle inputs, clip timing, progress counters and output frame
 * size.
 */
package com.media.ddpp;

import java.util.List;

public class MediaModel {
    List<String> pics;
    String audioPath;
    String subTitlePath;
    float subTitleFontSize;
    Float imagePerFrame;
    int step;
    int currentStep;


    float videoWidth;
    float videoHeight;

}
