/*
 * Shadows TabHost with ShadowViewGroup's behaviour only, adding no methods of its own.
 */
package me.melvolio.melvolioAndroid.shadows;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {}
