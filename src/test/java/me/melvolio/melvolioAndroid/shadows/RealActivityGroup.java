/*
 * Makes Robolectric shadow ActivityGroup with ShadowActivity's behaviour, adding nothing of its
 * own.
 */
package me.melvolio.melvolioAndroid.shadows;
import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {}
