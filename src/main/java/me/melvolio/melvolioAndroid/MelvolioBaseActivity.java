/*
 * Declares an empty Activity subclass that adds no behavior of its own.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;

public class MelvolioBaseActivity extends Activity {

}
