package ru.yandex;

import android.graphics.drawable.LevelListDrawable;

import ru.yandex.yandexmapkit.map.jams.JamsButton;

/**
 * One blink step of the traffic button: while the button blinks and shows loading, the loading
 * drawable flips between its two levels every 750 ms.
 */
public class JamsBlinkTask implements Runnable {

    // The button's loading state and the index of its level-list drawable.
    private static final int LOADING = 5;
    private static final int PERIOD = 750;

    private final JamsButton button;

    public JamsBlinkTask(JamsButton b) {
        button = b;
    }

    public void run() {
        if (button.blinking && button.displayState == LOADING) {
            button.blinkLevel = (button.blinkLevel == 0 ? 1 : 0);
            ((LevelListDrawable) button.levelDrawables[LOADING]).setLevel(button.blinkLevel);
            button.handler.postDelayed(this, PERIOD);
        }
    }
}
