/*
 * A compound view that inflates a name field with OK and Skip buttons and reports the outcome
 * through DisplayNameListener. setup must be called after construction to wire the buttons, and it
 * hides Skip when the type is mandatory. OK reports the typed text only if it is non-empty, and
 * Skip reports null.
 */
package com.lanmezo.universal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmezo.universal.R;

public class UniversalDisplayName extends LinearLayout {

    public interface DisplayNameListener {

        /**
         * When user enters a name in Field or Skip
         */
        void onNameEntered(String displayName);
    }

    private Button okButton;
    private Button skipButton;
    private EditText nameInput;

    public UniversalDisplayName(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.universal_activity_displayname, this);
        TextView title = (TextView) findViewById(R.id.universal_displayname_title);
        nameInput       = (EditText) findViewById(R.id.universal_displayame_edit);
        okButton        = (Button) findViewById(R.id.universal_displayname_button_ok);
        skipButton      = (Button) findViewById(R.id.universal_displayname_button_skip);
        skipButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * The type must equal "mandatory" exactly, case-sensitively. Null or any other value keeps
     * Skip visible, and a later call does not make a hidden Skip visible again.
     */
    public void setup(String type, final DisplayNameListener listener) {
        if (type != null && type.equals("mandatory")) {
            skipButton.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field makes OK do nothing; whitespace-only text passes, since the
                // length is not trimmed.
                if (nameInput.getText().length() > 0) {
                    listener.onNameEntered(nameInput.getText().toString());
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null name tells the listener the user skipped.
                listener.onNameEntered(null);
            }
        });
    }
}
