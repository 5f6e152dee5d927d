/*
 * Info overlay that inflates the text layout and shows the string passed to its constructor.
 */
package de.tornevan.beto.gui.main;

import android.content.Context;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.gui.InfoOverlay;

public class TextInfoView extends InfoOverlay {
    private TextView textView;

    public TextInfoView(Context context, String text) {
        super(context, R.layout.view_info_text);

        this.textView = (TextView) findViewById(R.id.text_info_content);
        this.textView.setText(text);
    }
}
