// Stand-in for AppIntro (com.github.AppIntro:AppIntro), which no registry here serves. An intro
// screen: the slides are fragments shown one at a time above a bar with Skip, Next and Done.
// Moving on honours a slide's SlidePolicy; every change of slide reaches onSlideChanged, and
// Skip and Done reach onSkipPressed and onDonePressed.
package com.github.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * In this stub slides change only through the bar's buttons or goToNextSlide and
 * goToPreviousSlide, whereas the library's pager also lets the user swipe between slides.
 */
public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private LinearLayout bar;
    private View separator;
    private Button skip;
    private Button next;
    private Button done;
    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        separator = new View(this);
        separator.setBackgroundColor(Color.DKGRAY);
        root.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.DKGRAY);
        skip = barButton("Skip", v -> onSkipPressed(currentSlide()));
        next = barButton("Next", v -> goToNextSlide());
        done = barButton("Done", v -> {
            if (policyRespected()) onDonePressed(currentSlide());
        });
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Button barButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (current < 0 && !slides.isEmpty()) {
            show(0);
        }
    }

    protected void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    private Fragment currentSlide() {
        return current >= 0 && current < slides.size() ? slides.get(current) : null;
    }

    private boolean policyRespected() {
        Fragment slide = currentSlide();
        if (slide instanceof SlidePolicy && !((SlidePolicy) slide).isPolicyRespected()) {
            ((SlidePolicy) slide).onUserIllegallyRequestedNextPage();
            return false;
        }
        return true;
    }

    public void goToNextSlide() {
        if (policyRespected() && current < slides.size() - 1) {
            show(current + 1);
        }
    }

    public void goToPreviousSlide() {
        if (current > 0) {
            show(current - 1);
        }
    }

    private void show(int index) {
        Fragment old = currentSlide();
        current = index;
        Fragment slide = slides.get(index);
        // A slide's fragment is added once, then hidden and shown, as the library's pager keeps
        // its pages: its views keep what the app set in them.
        FragmentTransaction step = getSupportFragmentManager().beginTransaction();
        if (old != null) step.hide(old);
        (slide.isAdded() ? step.show(slide) : step.add(containerId, slide)).commitNow();
        boolean last = index == slides.size() - 1;
        next.setVisibility(last ? View.GONE : View.VISIBLE);
        done.setVisibility(last ? View.VISIBLE : View.GONE);
        onSlideChanged(old, slide);
    }

    protected void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onDonePressed(Fragment currentFragment) {
    }
}
