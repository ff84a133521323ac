package com.solronia.camera;

import java.text.SimpleDateFormat;

/**
 * mLastTakenMs and mDuplicatesCount start at zero.
 */
final class TimestampFormat {
	 SimpleDateFormat mFormat;
	 long mLastTakenMs;
	 int mDuplicatesCount;
	 
	 public TimestampFormat(String formatString) {
	        // Uses the default locale.
	        mFormat = new SimpleDateFormat(formatString);
	 }
}
