/*
 * Inflates a shared overlay frame into itself over a translucent white background and fills the
 * frame's content area with a layout chosen by the caller. Its close button asks the
 * MainActivity's pager adapter to hide the overlay.
 */
package de.tornevan.beto.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.tornevan.beto.R;
import de.tornevan.beto.gui.activities.MainActivity;

/**
 * Semi-transparent overlay shown over the MainActivity's pager.
 * It shows the content inflated from the given layout resource and can be closed
 * via its close button.
 */
public class InfoOverlay extends LinearLayout {

    private ImageButton closeButton;

    public InfoOverlay(Context context, int contentLayoutId) {
        super(context);

        // Alpha 191 of 255 makes the white about 75 percent opaque, so the pager stays faintly
        // visible behind it.
        this.setBackgroundColor(Color.argb(191, 255, 255, 255));
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_info_overlay, this, true);
        RelativeLayout contentView = (RelativeLayout) findViewById(R.id.info_overlay_content);
        // The caller's layout goes into the content slot of the frame inflated just above, so the
        // frame has to be inflated first.
        mInflater.inflate(contentLayoutId, contentView, true);

        initCloseButton();
    }

    private void initCloseButton() {
        closeButton = (ImageButton) findViewById(R.id.info_overlay_close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == closeButton.getId())
                    getMainActivity().getMainPagerAdapter().hideInfoOverlay();
            }
        });
    }

    /**
     * Throws IllegalStateException unless the context is a MainActivity, so the overlay must be
     * built with that activity as its context.
     */
    private MainActivity getMainActivity() {
        if(!(getContext() instanceof MainActivity))
            throw new IllegalStateException("Need Main Activity but it's not here!");
        return (MainActivity) getContext();
    }
}
