package it.brinotor.map;

import android.view.animation.AnimationSet;

/**
 * An AnimationSet whose clone is public and needs no try: AnimationSet clones its children,
 * so the copy can run on another view without sharing state.
 */
public class AnimationSetCloneable extends AnimationSet implements Cloneable {

	public AnimationSetCloneable(boolean shareInterpolator) {
		super(shareInterpolator);
	}

	@Override
	public AnimationSetCloneable clone() {
		try {
			return (AnimationSetCloneable) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
