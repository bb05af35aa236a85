/*
 * Builds each sky eraser screen as a new fragment, attaches its exit flags as a Bundle, and swaps
 * it into a single container in one committed transaction. Every public show method funnels into
 * the five-argument replaceFragment, which decides whether the swap is recorded on the back stack.
 * Entries added with forward set are tagged "first_fragment", and the two pop methods use that tag
 * to unwind the stack. A pop removes the newest tagged entry together with everything pushed after
 * it.
 */
package yo.lib.skyeraser.ui.nav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import yo.lib.R;
import yo.lib.skyeraser.ui.fragment.CropFragment;
import yo.lib.skyeraser.ui.fragment.HorizonFragment;
import yo.lib.skyeraser.ui.fragment.LandscapePropertiesFragment;
import yo.lib.skyeraser.ui.fragment.NewPhotoWelcomeFragment;
import yo.lib.skyeraser.ui.fragment.ResizeFragment;
import yo.lib.skyeraser.ui.fragment.SelectActionFragment;

public class FragmentNavigator {

	/**
	 * Every screen replaces whatever is currently in this one container, so only one of these
	 * fragments is shown at a time.
	 */
	private static final int fragmentContainerId = R.id.sky_eraser_fragment_container;

	/**
	 * Shortcut for screens that only care about saving; finishOnExit is written as false.
	 */
	private static Bundle buildArgs(boolean saveOnExit) {
		return buildArgs(saveOnExit, false);
	}

	/**
	 * Both keys are always written, so a fragment reading either flag finds an explicit value
	 * rather than a missing key.
	 */
	private static Bundle buildArgs(boolean saveOnExit, boolean finishOnExit) {
		Bundle args = new Bundle();
		args.putBoolean("arg_save_on_exit", saveOnExit);
		args.putBoolean("arg_finish_on_exit", finishOnExit);
		return args;
	}

	public static void showSelectAction(FragmentManager fm, boolean forward, boolean keepInStack) {
		// The select-action screen is always built with saveOnExit false and finishOnExit true.
		replaceFragment(fm, new SelectActionFragment(), buildArgs(false, true), keepInStack, forward);
	}

	public static void showCrop(FragmentManager fm, boolean forward, boolean keepInStack, boolean saveOnExit) {
		showCrop(fm, forward, keepInStack, saveOnExit, false);
	}

	public static void showCrop(
			FragmentManager fm, boolean forward, boolean keepInStack, boolean saveOnExit, boolean finishOnExit) {
		replaceFragment(fm, new CropFragment(), buildArgs(saveOnExit, finishOnExit), keepInStack, forward);
	}

	public static void showHorizon(FragmentManager fm, boolean saveOnExit) {
		// The horizon screen is always pushed on the back stack, but never tagged, so a pop to
		// "first_fragment" also removes it when it sits above the tagged entry.
		replaceFragment(fm, new HorizonFragment(), buildArgs(saveOnExit), true, false);
	}

	public static void showEraseSky(FragmentManager fm, boolean keepInStack, boolean forward) {
		showEraseSky(fm, keepInStack, forward, false);
	}

	public static void showEraseSky(FragmentManager fm, boolean keepInStack, boolean forward, boolean finishOnExit) {
		// Shows a ResizeFragment with saveOnExit forced to false.
		replaceFragment(fm, new ResizeFragment(), buildArgs(false, finishOnExit), keepInStack, forward);
	}

	public static void showProperties(FragmentManager fm, boolean saveOnExit, boolean finishOnExit) {
		// Like the horizon screen, properties is always kept on the back stack and never tagged.
		replaceFragment(fm, new LandscapePropertiesFragment(), buildArgs(saveOnExit, finishOnExit), true, false);
	}

	public static void showProperties(FragmentManager fm, boolean saveOnExit) {
		showProperties(fm, saveOnExit, false);
	}

	public static void showNewPhotoWelcome(FragmentManager fm, boolean keepInStack) {
		// Goes through the overload with null args, so no arguments Bundle is set on this
		// fragment.
		replaceFragment(fm, new NewPhotoWelcomeFragment(), keepInStack, false);
	}

	private static void replaceFragment(
			FragmentManager fm, Fragment f, boolean keepInStack, boolean forward) {
		replaceFragment(fm, f, null, keepInStack, forward);
	}

	private static void replaceFragment(
			FragmentManager fm, Fragment f, Bundle args, boolean keepInStack, boolean forward) {
		// A null Bundle leaves any arguments the fragment already has untouched.
		if (args != null) {
			f.setArguments(args);
		}
		FragmentTransaction t = fm.beginTransaction();
		prepareTransaction(t);
		t.replace(fragmentContainerId, f);
		if (keepInStack) {
			// The tag is only recorded when the entry is kept; forward without keepInStack adds
			// nothing to the stack, so there is nothing for the pop methods to find.
			t.addToBackStack(forward ? "first_fragment" : null);
		}
		t.commit();
	}

	private static void prepareTransaction(FragmentTransaction t) {
	}

	public static void popFirstFragment(FragmentManager fm) {
		// Queues the pop, so it runs when the FragmentManager next executes pending transactions,
		// not during this call.
		fm.popBackStack("first_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public static void popFirstFragmentImmediate(FragmentManager fm) {
		// Pops at once instead of queueing; the boolean result saying whether anything was popped
		// is discarded.
		fm.popBackStackImmediate("first_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

}
