// Stand-in for the uni-app host's entry Activity, which the plug-ins open with an extra "data".
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
