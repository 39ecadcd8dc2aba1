/*
 * Makes Robolectric shadow TabActivity with ShadowActivity's behaviour, adding nothing of its own.
 */
package me.melvolio.melvolioAndroid.shadows;
import android.app.TabActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {}
