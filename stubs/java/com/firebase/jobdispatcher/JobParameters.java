// Stand-in for Firebase JobDispatcher's JobParameters (not served here): what a started job knows.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
