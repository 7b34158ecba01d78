/*
 * Holds one subtitle's timing, text and font size.
 */
package com.media.ddpp;

public class SubtitlesModel {
	float beginTime;
	float endTime;
	String subTitle;
	int fontSize;
}
