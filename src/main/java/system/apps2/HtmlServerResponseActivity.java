/*
 * An Activity that only runs the base onCreate and sets no content view.
 */
package system.apps2;

import android.app.Activity;
import android.os.Bundle;

public class HtmlServerResponseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
