/*
 * Registers a shadow for TabHost.TabSpec that overrides no methods.
 */
package me.melvolio.melvolioAndroid.shadows;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {}
