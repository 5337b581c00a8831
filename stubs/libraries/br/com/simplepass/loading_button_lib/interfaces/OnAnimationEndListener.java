// Stand-in for the loading-button library (br.com.simplepass.loading_button_lib), which no
// registry here serves: only the members the app calls.
package br.com.simplepass.loading_button_lib.interfaces;

public interface OnAnimationEndListener {
    void onAnimationEnd();
}
