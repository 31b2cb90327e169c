/*
 * Each run flips the loading drawable between levels 0 and 1 and posts itself again on the
 * button's handler, so one post keeps the blinking going. The cycle stops at the first run that
 * finds the button not blinking or not in the loading state, and only a new post starts it again.
 */
package ru.yandex;

import android.graphics.drawable.LevelListDrawable;

import ru.yandex.yandexmapkit.map.jams.JamsButton;

/**
 * One blink step of the traffic button: while the button blinks and shows loading, the loading
 * drawable flips between its two levels every 750 ms.
 */
public class JamsBlinkTask implements Runnable {

    private final JamsButton button;

    public JamsBlinkTask(JamsButton b) {
        button = b;
    }

    public void run() {
        if (button.blinking && button.displayState == JamsButton.DRAWABLE_LOADING) {
            button.blinkLevel = (button.blinkLevel == 0 ? 1 : 0);
            ((LevelListDrawable) button.levelDrawables[JamsButton.DRAWABLE_LOADING]).setLevel(button.blinkLevel);
            button.handler.postDelayed(this, JamsButton.BLINK_PERIOD);
        }
    }
}
