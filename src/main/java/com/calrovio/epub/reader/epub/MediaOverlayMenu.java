/*
 * Popup menu of media-overlay controls: previous, play, stop, next, escape, a skip checkbox and a
 * volume seek bar. It passes each user action to a MediaOverlayListener. The constructor inflates
 * the layout, wires the views and sets icons from the starting media status. setListener must be
 * called before any click or volume change, since those paths call the listener directly. showAt
 * opens the popup at a first spot and posts a PopupPositioner, which moves it once the menu has
 * been measured. Closing the popup is reported through onMediaMenuDismissed.
 */
package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.highlight.PopupBase;
import com.calrovio.epub.reader.util.DeviceUtil;

public class MediaOverlayMenu extends PopupBase implements View.OnClickListener, PopupWindow.OnDismissListener {

    /**
     * Mode 1 drives the button images from the media status in updateIcons. Mode 2 disables
     * everything but play and stop and toggles those two. For any other value, updateIcons changes
     * nothing.
     */
    private int mode = 0;

    private Button prevButton = null;
    private Button playButton = null;
    private Button stopButton = null;
    private Button nextButton = null;
    private Button escapeButton = null;

    private CheckBox skipCheckBox = null;
    private SeekBar volumeSeekBar = null;
    /**
     * The starting volume range, volume and skip state, copied into the views by initViews.
     */
    private int maxVolume = 0;
    private int volume = 0;
    private boolean skipChecked = false;

    /**
     * Root of the inflated layout. PopupPositioner also reads it for the measured width and
     * height.
     */
    View menuView;
    private LayoutInflater inflater;

    /**
     * Receiver of every menu action. It is package-visible so MenuVolumeListener can pass volume
     * changes to it.
     */
    MediaOverlayListener listener;

    /**
     * Order matters here. inflateMenu needs the inflater, and initViews reads mode, maxVolume,
     * volume and skipChecked, so those fields are assigned before it runs.
     */
    public MediaOverlayMenu(int mode, Context context , int maxVolume, int volume, boolean skipChecked, int mediaStatus) {
        super(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflateMenu(R.layout.epub_context_top_media_overlay_menu);
        this.mode = mode;
        this.maxVolume = maxVolume;
        this.volume = volume;
        this.skipChecked = skipChecked;

        initViews();

        updateIcons(mediaStatus);
    }

    /**
     * Finds the controls in menuView, routes every button and the checkbox to this class's
     * onClick, and seeds the seek bar and checkbox from the constructor values.
     */
    private void initViews() {
        prevButton = (Button) menuView.findViewById(R.id.btn_prev);
        playButton = (Button) menuView.findViewById(R.id.btn_play);
        stopButton = (Button) menuView.findViewById(R.id.btn_stop);
        nextButton = (Button) menuView.findViewById(R.id.btn_next);
        escapeButton = (Button) menuView.findViewById(R.id.btn_escape);

        skipCheckBox = (CheckBox) menuView.findViewById(R.id.checkbox_skip);

        prevButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        escapeButton.setOnClickListener(this);
        skipCheckBox.setOnClickListener(this);

        volumeSeekBar = (SeekBar) menuView.findViewById(R.id.seekbar_volume);
        // setMax comes before setProgress, so a volume above the default maximum of 100 is not
        // clamped.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(volume);
        volumeSeekBar.setOnSeekBarChangeListener(new MenuVolumeListener(this));

        skipCheckBox.setChecked(skipChecked);

        // in mode 2 only the play button starts enabled
        if(this.mode == 2) {
            prevButton.setEnabled(false);
            playButton.setEnabled(true);
            stopButton.setEnabled(false);
            nextButton.setEnabled(false);
            escapeButton.setEnabled(false);
            skipCheckBox.setEnabled(false);
        }
    }

    private void reset() {
    }

    private void firePrev() {
        this.listener.onMediaPrev();
    }

    private void firePlay() {
        this.listener.onMediaPlay();
    }

    private void fireStop() {
        this.listener.onMediaStop();
    }

    private void fireNext() {
        this.listener.onMediaNext();
    }

    private void fireEscape() {
        this.listener.onMediaEscape();
    }

    /**
     * Passes the checkbox state as it is after the click has toggled it.
     */
    private void fireSkipChanged() {
        this.listener.onMediaSkipChanged(skipCheckBox.isChecked());
    }

    /**
     * Inflates with no parent view, so WRAP_CONTENT params are set explicitly before the view
     * becomes the popup content.
     */
    public void inflateMenu(int id) {
        menuView = (ViewGroup) inflater.inflate(id, null);
        menuView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(menuView);
    }

    /**
     * Placement takes two steps. First the popup is shown at x equal to twice the anchor width and
     * y 0. Then, 70 ms later, PopupPositioner shows it again lined up with the anchor. Example: a
     * 48 px wide anchor gives a first x of 96.
     */
    public void showAt(View anchor, EntityBookInfo bookInfo, int menuStartMargin) {
        reset();
        configurePopup();

        int location[] = new int[2];
        anchor.getLocationOnScreen(location);

        // The screen height is read now and handed to the positioner, which keeps the menu's
        // bottom on screen.
        Point size = DeviceUtil.getScreenSize(context);
        final int screenHeight = size.y;
        int x;
        int y;

        x = anchor.getWidth() * 2;
        y = 0;
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

        // the final position is set once the menu has been measured
        new Handler().postDelayed(new PopupPositioner(this, location, anchor, menuStartMargin, screenHeight), 70);
    }

    /**
     * Also registers this object as the dismiss listener, so onDismiss can report to the listener
     * set here.
     */
    public void setListener(MediaOverlayListener listener) {
        this.setOnDismissListener(this);
        this.listener = listener;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * In mode 1 only the images change, not enabled states. Status 1 shows pause with every
     * control active. Status 2 shows play with only stop active. Status 3 shows play with every
     * other control drawn disabled. In mode 2, prev, next, escape and skip always look disabled.
     * Status 1 enables only stop and status 3 enables only play. Any other status leaves the play
     * and stop images as they were.
     */
    public void updateIcons(int status) {
        if(mode == 1) {
            if(status == 1) {
                prevButton.setBackgroundResource(R.drawable.audio_play_icon_backward);
                playButton.setBackgroundResource(R.drawable.audio_play_icon_pause);
                stopButton.setBackgroundResource(R.drawable.audio_play_icon_stop);
                nextButton.setBackgroundResource(R.drawable.audio_play_icon_forward);
                escapeButton.setBackgroundResource(R.drawable.audio_play_icon_escape);
            } else if(status == 2) {
                prevButton.setBackgroundResource(R.drawable.audio_play_icon_backward_disable);
                playButton.setBackgroundResource(R.drawable.audio_play_icon_play);
                stopButton.setBackgroundResource(R.drawable.audio_play_icon_stop);
                nextButton.setBackgroundResource(R.drawable.audio_play_icon_forward_disable);
                escapeButton.setBackgroundResource(R.drawable.audio_play_icon_escape_disable);
            } else if(status == 3) {
                prevButton.setBackgroundResource(R.drawable.audio_play_icon_backward_disable);
                playButton.setBackgroundResource(R.drawable.audio_play_icon_play);
                stopButton.setBackgroundResource(R.drawable.audio_play_icon_stop_disable);
                nextButton.setBackgroundResource(R.drawable.audio_play_icon_forward_disable);
                escapeButton.setBackgroundResource(R.drawable.audio_play_icon_escape_disable);
            }
        } else if(mode == 2) {
            prevButton.setBackgroundResource(R.drawable.audio_play_icon_backward_disable);
            nextButton.setBackgroundResource(R.drawable.audio_play_icon_forward_disable);
            escapeButton.setBackgroundResource(R.drawable.audio_play_icon_escape_disable);
            skipCheckBox.setBackgroundResource(R.drawable.audio_play_btn_skip_off);

            if(status == 1) {
                playButton.setBackgroundResource(R.drawable.audio_play_icon_play_disable);
                stopButton.setBackgroundResource(R.drawable.audio_play_icon_stop);

                playButton.setEnabled(false);
                stopButton.setEnabled(true);
            } else if(status == 3) {
                playButton.setBackgroundResource(R.drawable.audio_play_icon_play);
                stopButton.setBackgroundResource(R.drawable.audio_play_icon_stop_disable);

                playButton.setEnabled(true);
                stopButton.setEnabled(false);
            }
        }
    }

    /**
     * Every click is ignored while isMediaControlEnabled() returns false. Otherwise the view id
     * picks the callback.
     */
    @Override
    public void onClick(View view) {
        if(this.listener.isMediaControlEnabled()) {
            int id = view.getId();
            if(id == R.id.btn_prev) {
                firePrev();
            } else if(id == R.id.btn_play) {
                firePlay();
            } else if(id == R.id.btn_stop) {
                fireStop();
            } else if(id == R.id.btn_next) {
                fireNext();
            } else if(id == R.id.btn_escape) {
                fireEscape();
            } else if(id == R.id.checkbox_skip) {
                fireSkipChanged();
            }
        }
    }

    /**
     * Tells the listener that the menu closed, if a listener is set.
     */
    @Override
    public void onDismiss() {
        if(listener != null) {
            listener.onMediaMenuDismissed();
        }
    }
}
