/*
 * Callbacks a service can invoke to close a survey or warn of a weak connection.
 */
package com.evlalor.o_pitdev;

public interface ServiceCallbacks {
    void closeSurvey();
    void showWeakConnection();
}
