package com.d2.d2comicslite;

/**
 * Empty class. GcmBroadcastReceiver names it as its wakeful service target.
 */
public class GCMIntentService {
}
