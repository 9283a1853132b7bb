/*
 * Reformats the bound field from inside onTextChanged, so each setText call re-enters this
 * watcher. A change that adds one character is treated as a typed digit, and a change that removes
 * one character is treated as a backspace.
 */
package system.apps2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps the bound field at two decimals while typing: digits shift in from the right, so "5"
 * shows "0.05" and a following "0" shows "0.50".
 */
public class EditTextNumberFormatter implements TextWatcher {

	private EditText editText;

	public EditTextNumberFormatter(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if (count == 1) {

			if (s.length() == 1 && start == 0) {

				double amount = Double.parseDouble(editText.getText().toString()) / 100;
				editText.setText(String.format("%.2f", amount));
				editText.setSelection(4);
			}
			else if (s.length() > 4) {

				// Example: with 0.05 shown, typing 0 gives 0.050. Dropping the dot gives 0050, and
				// 50 / 100 shows 0.50.
				double amount = Double.valueOf(editText.getText().toString().replace(".", "")) / 100;
				editText.setText(String.format("%.2f", amount));
				editText.setSelection(editText.getText().length());
			}
		}
		else if (before == 1) {

			// A backspace on 0.05 leaves 0.0, which clears the field. A backspace on 0.50 leaves
			// 0.5, which becomes 05 and is shown again as 0.05.
			if (editText.getText().toString().equals("0.0")) {
				editText.setText("");
			}
			else {
				double amount = Double.valueOf(editText.getText().toString().replace(".", "")) / 100;
				editText.setText(String.format("%.2f", amount));
				editText.setSelection(editText.getText().length());
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
