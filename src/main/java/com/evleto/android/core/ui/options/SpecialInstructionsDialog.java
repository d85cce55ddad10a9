/*
 * Dialog with a text field for a special instruction; OK sends the text to the callbacks and hides
 * the dialog, Cancel only hides it.
 */
package com.evleto.android.core.ui.options;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.container.BaseDialog;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.CurrencySymbols;
import com.lormevo.android.widgets.util.DebouncedClickListener;

public class SpecialInstructionsDialog extends BaseDialog {

    private OptionsFooterCallbacks listener;
    private EditText inputField;
    private View okButton;
    private View cancelButton;

	public SpecialInstructionsDialog(Context context, String title, String instructions,
                                     OptionsFooterCallbacks listener) {
		super(context, R.layout.special_instructions, title);
        this.listener = listener;
        // Views are bound before setInstructions, which writes into inputField.
        bindViews();
        setInstructions(instructions);
    }

    private void bindViews() {

        inputField = (EditText) findContainerView(R.id.special_instructions);
        CoreUtils.showKeyboardOnFocus(inputField);
        okButton = findContainerView(R.id.special_instructions_ok);
        cancelButton = findContainerView(R.id.special_instructions_cancel);

        okButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // The text is sent exactly as typed, possibly empty, and the dialog hides only
                // after the callback returns.
                listener.setSpecialInstruction(inputField.getText().toString());
                hide();
            }
        });

        cancelButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                hide();
            }
        });
    }

    public void setInstructions(String instructions) {
        // When isNullOrEmpty reports true the field keeps its current text; otherwise the text is
        // replaced and the cursor placed after its last character, e.g. at 12 for a 12-character
        // instruction.
        if (!CurrencySymbols.isNullOrEmpty(instructions)) {
            inputField.setText(instructions);
            inputField.setSelection(instructions.length());
        }
    }

}
