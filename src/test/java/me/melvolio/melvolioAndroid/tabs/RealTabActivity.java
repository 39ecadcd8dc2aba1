package me.melvolio.melvolioAndroid.tabs;
import android.app.TabActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {}
