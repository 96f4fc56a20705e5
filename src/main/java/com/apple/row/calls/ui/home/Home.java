package com.apple.row.calls.ui.home;

import android.app.Activity;

/** The screen opened after login. */
public class Home extends Activity {
}
