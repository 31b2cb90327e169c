/*
 * Traffic-jam button that shows a level drawable and a jam count taken from JamsInfo and
 * JamsController. applyInfo works out a count and a drawable index, and updateView applies them
 * only when they differ from what is shown. The loading state starts a blink: the first level is
 * set on a LevelListDrawable and a JamsBlinkTask is posted on the Handler. Clicking turns the jams
 * layer on or off through the controller, so setController must be called before applyInfo or any
 * click.
 */
package ru.yandex.yandexmapkit.map.jams;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import ru.yandex.JamsBlinkTask;
import ru.yandex.JamsController;
import ru.yandex.JamsInfo;
import ru.yandex.yandexmapkit.R;

public class JamsButton extends Button implements OnClickListener {

    /**
     * Индекс Drawable-а, используемого, когда слой пробок выключен.
     *
     * @see #levelDrawables
     */
    private static final int DRAWABLE_NO_LEVEL_INACTIVE = 4;
    /**
     * Индекс Drawable-а, используемого, пока производится обновление пробочной информации.
     *
     * @see #levelDrawables
     */
    public static final int DRAWABLE_LOADING = 5;
    /**
     * Индекс Drawable-а, используемого, если информации о пробках нет.
     *
     * @see #levelDrawables
     */
    private static final int DRAWABLE_NO_LEVEL_ACTIVE = 6;

    /**
     * Delay in milliseconds before the posted blink task runs.
     */
    public static final int BLINK_PERIOD = 750;

    private JamsController controller;
    public int blinkLevel = 0;
    public Handler handler;
    public boolean blinking;
    public int displayState;
    /**
     * Indexes 0 to 3 are the level drawables that applyInfo picks directly from info.level; 4 to 6
     * are the special states named by the constants above.
     */
    public Drawable[] levelDrawables;
    /**
     * Последнее показанное на кнопке значение
     */
    private int lastCount;
    private Runnable blinkTask = new JamsBlinkTask(this);

    public JamsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        blinking = false;

        Resources res = context.getResources();

        levelDrawables = new Drawable[7];
        levelDrawables[0] = res.getDrawable(R.drawable.ymk_sgrayvga);
        levelDrawables[1] = res.getDrawable(R.drawable.ymk_sredvga);
        levelDrawables[2] = res.getDrawable(R.drawable.ymk_syellowvga);
        levelDrawables[3] = res.getDrawable(R.drawable.ymk_sgreenvga);
        levelDrawables[DRAWABLE_NO_LEVEL_INACTIVE] = res.getDrawable(R.drawable.ymk_tlight_no_level_inactive);
        levelDrawables[DRAWABLE_LOADING] = res.getDrawable(R.drawable.ymk_tlight_loading);
        levelDrawables[DRAWABLE_NO_LEVEL_ACTIVE] = res.getDrawable(R.drawable.ymk_tlight_no_level_active);
        // Both start at -2, which differs from the values that applyInfo computes for a hidden
        // layer (-1, 4) or for missing info (-1, 6), so the first call in those cases always
        // repaints.
        this.displayState = -2;
        this.lastCount = -2;
    }

    /**
     * controller must be set first. A hidden layer clears the count. A pending request or update
     * shows loading. Otherwise the button shows the level, or "no level" when info is null.
     */
    public void applyInfo(JamsInfo info) {
        int count = -1;
        int state;

        if (info != null) {
            count = info.count;
        }

        boolean pending = controller.isRequestPending();
        boolean updating = controller.isUpdating();

        if (!controller.isVisible()) {
            state = DRAWABLE_NO_LEVEL_INACTIVE;
            count = -1;
        } else if ((!pending) && !updating) {
            if (info == null) {
                state = DRAWABLE_NO_LEVEL_ACTIVE;
            } else {
                state = info.level;
            }
        } else {
            state = DRAWABLE_LOADING;
        }

        // Skips repainting when nothing changed; for example, repeated calls while the layer is
        // hidden all give (-1, 4) and do nothing after the first.
        if ((count != lastCount) || (state != displayState)) {
            updateView(count, state);
        }
    }

    private void updateView(int jamsCount, final int jamsLevel) {
        Drawable stateDrawable;

        // Zero and the -1 'no count' value both show empty text.
        if (jamsCount > 0) {
            setText(String.valueOf(jamsCount));
        } else {
            setText("");
        }

        // The loading state gets its background from startBlink instead of the array.
        if (jamsLevel != JamsButton.DRAWABLE_LOADING) {
            stateDrawable = levelDrawables[jamsLevel];
            setBackgroundDrawable(stateDrawable);
        } else {
            startBlink();
        }

        // Saved even for the loading state, so applyInfo can compare against it and a click can
        // restore it.
        lastCount = jamsCount;
        displayState = jamsLevel;
    }

    void startBlink() {
        LevelListDrawable llst = (LevelListDrawable) levelDrawables[DRAWABLE_LOADING];

        // Restarts the blink at level 1 each time loading is shown.
        blinkLevel = 1;
        llst.setLevel(blinkLevel);
        // Removing first keeps only one blink task queued, however often loading is entered.
        handler.removeCallbacks(blinkTask);
        handler.postDelayed(blinkTask, BLINK_PERIOD);
        setBackgroundDrawable(llst);
        setText("");
    }

    public void setController(JamsController controller) {
        this.controller = controller;
    }

    /**
     * Hiding sets the inactive look directly and leaves lastCount and displayState as they are, so
     * showing again repaints the last saved count and state.
     */
    public void onClick(View arg0) {
        if (controller.isVisible()) {
            controller.setVisible(false);
            setBackgroundDrawable(levelDrawables[DRAWABLE_NO_LEVEL_INACTIVE]);
            setText("");
        } else {
            controller.setVisible(true);
            updateView(lastCount, displayState);
        }
    }

    public void disableBlink() {
        blinking = false;
    }

    public void enableBlink() {
        blinking = true;
    }
}
