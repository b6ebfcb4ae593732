// Stand-in for AppIntro (com.github.AppIntro:AppIntro), which no registry here serves. A slide
// that may hold the user back: the intro moves on only when its policy is respected.
package com.github.appintro;

public interface SlidePolicy {
    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
