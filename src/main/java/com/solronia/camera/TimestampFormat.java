package com.solronia.camera;

import java.text.SimpleDateFormat;
import java.util.Date;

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

	 /**
	  * Two captures in the same second get "_1", "_2", ... after the second name; a time earlier
	  * than the last name's counts on from the last name, so no name is handed out twice.
	  */
	 public String generateName(long dateTaken) {
	        dateTaken = Math.max(dateTaken, mLastTakenMs);
	        String result = mFormat.format(new Date(dateTaken));
	        if (dateTaken / 1000 == mLastTakenMs / 1000) {
	            mDuplicatesCount++;
	            result += "_" + mDuplicatesCount;
	        } else {
	            mLastTakenMs = dateTaken;
	            mDuplicatesCount = 0;
	        }
	        return result;
	 }
}
