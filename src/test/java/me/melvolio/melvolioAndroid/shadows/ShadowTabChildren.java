/*
 * Replaces LocalActivityManager in Robolectric tests, so that tab children are built as
 * Robolectric activity controllers and kept by id. startActivity pauses the current child when a
 * different id is asked for. For an unknown id, it builds the child, gives it the manager's parent
 * as its parent, and runs create, start, postCreate and resume. For a known id, it resumes the
 * existing child. The getters read the same map and current id. The group-wide dispatch calls do
 * nothing, except dispatchDestroy, which pauses, stops and destroys every child.
 */
package me.melvolio.melvolioAndroid.shadows;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import java.util.LinkedHashMap;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** Starts tab children with Robolectric controllers (Robolectric cannot run ActivityThread.startActivityNow). */
@Implements(LocalActivityManager.class)
public class ShadowTabChildren {
	@RealObject LocalActivityManager real;
	/**
	 * The insertion order is kept, so dispatchDestroy tears children down in the order they were
	 * first started.
	 */
	private final LinkedHashMap<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	private String currentId;

	@SuppressWarnings("unchecked")
	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> previous = currentId == null ? null : children.get(currentId);
		// Asking again for the current id neither pauses nor resumes it; the existing child's
		// window is returned unchanged.
		if (previous != null && !id.equals(currentId)) previous.pause();
		ActivityController<? extends Activity> c = children.get(id);
		if (c == null) {
			try {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				c = Robolectric.buildActivity(cls, intent);
			} catch (ClassNotFoundException e) { throw new RuntimeException(e); }
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			Shadows.shadowOf(c.get()).setParent(parent);
			ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent);
			children.put(id, c);
			currentId = id;
			c.create().start().postCreate(null).resume();
		} else if (!id.equals(currentId)) {
			currentId = id;
			c.resume();
		}
		return c.get().getWindow();
	}
	@Implementation protected Activity getActivity(String id) { ActivityController<?> c = children.get(id); return c == null ? null : c.get(); }
	@Implementation protected Activity getCurrentActivity() { return currentId == null ? null : getActivity(currentId); }
	@Implementation protected String getCurrentId() { return currentId; }
	@Implementation protected void dispatchResume() {}
	@Implementation protected void dispatchPause(boolean finishing) {}
	@Implementation protected void dispatchStop() {}
	/**
	 * A failure in one child is swallowed so that the remaining children are still destroyed.
	 */
	@Implementation protected void dispatchDestroy(boolean finishing) { for (ActivityController<?> c : children.values()) { try { c.pause().stop().destroy(); } catch (RuntimeException e) {} } }
}
