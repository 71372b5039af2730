/*
 * Measures AspectRatioImageView under Robolectric with hand-made specs and checks that it keeps
 * its drawable's 2:1 shape when sized by width, by height or by both, and when a fraction of a
 * named ancestor's width caps it. Every case builds a fresh view through view(), so padding and
 * drawable are the same throughout and each expected number is the inside size plus 20 of padding.
 */
package com.ixdevo.Platnumz;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A view with padding 10 on each side and a 200x100 drawable. */
	private static AspectRatioImageView view(AttributeSetBuilder attributes) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.setPadding(10, 10, 10, 10);
		return view;
	}

	private static AspectRatioImageView measured(AspectRatioImageView view, int widthSpec, int heightSpec) {
		view.measure(widthSpec, heightSpec);
		return view;
	}

	/**
	 * Several flags are joined with |, as the both case shows.
	 */
	private static AttributeSetBuilder flags(String flags) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.flags, flags);
	}

	@Test
	public void sizesFollowTheDrawablesRatio() {
		// UNSPECIFIED leaves the free side wholly to the ratio.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		
		// Width based: 300 inside the padding gives a height of 150, plus the padding.
		AspectRatioImageView widthBased = measured(view(flags("widthBased")), MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), unspecified);
		assertEquals(320, widthBased.getMeasuredWidth());
		assertEquals(170, widthBased.getMeasuredHeight());
		
		AspectRatioImageView heightBased = measured(view(flags("heightBased")), unspecified, MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
		// 120 less 20 of padding is 100 inside, which at 2:1 gives 200, so 220 in all.
		assertEquals(220, heightBased.getMeasuredWidth());
		assertEquals(120, heightBased.getMeasuredHeight());
		
		// Both: fits 300x300 keeping the ratio, so 300x150.
		int atMost = MeasureSpec.makeMeasureSpec(320, MeasureSpec.AT_MOST);
		AspectRatioImageView both = measured(view(flags("widthBased|heightBased")), atMost, atMost);
		assertEquals(320, both.getMeasuredWidth());
		assertEquals(170, both.getMeasuredHeight());
		
		// Capped at half the width of a 400 wide ancestor: 200 less the padding leaves 180.
		AspectRatioImageView capped = view(flags("widthBased").addAttribute(R.attr.parentId, "@id/tracks").addAttribute(R.attr.widthRatio, "0.5"));
		FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
		inner.addView(capped);
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.tracks);
		// The ancestor is never measured, so its 400 comes only from these layout params.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
		ancestor.addView(inner);
		measured(capped, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), unspecified);
		// 180 inside at 2:1 gives 90, plus 20 is 110, though the spec offered an exact 1000.
		assertEquals(110, capped.getMeasuredHeight());
		
		// No ancestor carries the id: the walk ends at the window's root and the size stays uncapped.
		AspectRatioImageView uncapped = view(flags("widthBased").addAttribute(R.attr.parentId, "@id/cover").addAttribute(R.attr.widthRatio, "0.5"));
		// The activity puts the view in a window, giving the upward walk a real root.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
		measured(uncapped, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), unspecified);
		// Uncapped: 1000 less 20 is 980 inside, half is 490, plus 20 gives 510.
		assertEquals(510, uncapped.getMeasuredHeight());
	}
}
